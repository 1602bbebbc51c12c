/*
 * Drives the shop screens end to end under Robolectric. Each test starts MainActivity through
 * AppRun and reaches a screen by clicking buttons, rows or markers. It then reads back what that
 * screen produced: views, dialogs, WebView URLs and map markers. Screens fill in after a delay, so
 * every step waits with waitFor or waitShown before it asserts. The helpers at the end hold the
 * shared steps: reaching home, opening the list with a known row count, fetching the GoogleMap and
 * feeding a location fix. The location tests grant the permission before home() starts the
 * activity.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.shown;
import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ralvotro.cozycozy.fragments.HomeView;
import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.fragments.ShopHPListView;
import com.ralvotro.cozycozy.fragments.ShopInfoView;
import com.ralvotro.cozycozy.fragments.ShopListView;
import com.ralvotro.cozycozy.fragments.ShopMapView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The Shop tab (102): categories and rows, the shop page (500) with its favourite and map buttons
 * (501), the shops map with the position fix, and the shop HP list (203).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void shopTabFiltersByCategoryAndOpensShopPage() throws Exception {
        MainActivity main = home();
        // With no category chosen yet, the list holds all three shops.
        ListView rows = openShopTab(main, 3);
        assertEquals("コージーカフェ 本店", rowText(rows, 0));
        // The title bar's right button is the category chooser; its label is the chosen category
        // followed by ▼.
        Button category = main.findViewById(R.id.main_title_rightBtn);
        assertEquals("すべて▼", category.getText().toString());

        category.performClick();
        // Clicking opens an alert dialog of categories, and getLatestAlertDialog returns the one
        // just shown.
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"すべて", "カフェ", "ベーカリー"}, choice.getItems());
        // Item 2 is the third category, which narrows three rows to one; the wait holds until the
        // adapter has been refilled with exactly that one row.
        choice.clickOnItem(2);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("ベーカリー▼", category.getText().toString());
        assertEquals("コージーベーカリー", rowText(rows, 0));

        tapRow(rows, 0);
        ShopInfoView page = waitShown(main, ShopInfoView.class);
        // The shop at position 0 after filtering is shop seq=3, so the page follows the row's shop
        // and not its position.
        assertEquals(AppRun.server() + "customer/sv/CustomerShop.php?seq=3",
                shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void shopGridShowsShopsAndOpensShopPage() throws Exception {
        MainActivity main = home();
        // Setting shopListDisplayMethod to 1 before the tab is clicked makes the list screen fill
        // the grid, which the next lines look up by shopGridView.
        main.getMMApplication().setting.shopListDisplayMethod = 1;
        main.findViewById(R.id.buttonShop).performClick();
        GridView grid = waitShown(main, ShopListView.class).getView().findViewById(R.id.shopGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // getView with a null convertView builds a fresh cell for position 2, the third shop, so
        // its name can be read without a layout pass.
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals("コージーベーカリー", ((TextView) cell.findViewById(R.id.shop_grid_name)).getText().toString());

        // Position and id are both 2, as a real tap on the third cell would give; it opens the
        // same shop 3 page as the filtered list test.
        grid.performItemClick(cell, 2, 2);
        ShopInfoView page = waitShown(main, ShopInfoView.class);
        assertEquals(AppRun.server() + "customer/sv/CustomerShop.php?seq=3",
                shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** The chosen category is kept in the screen's args, so back from a shop page shows it again. */
    @Test
    public void backFromShopPageKeepsChosenCategory() throws Exception {
        MainActivity main = home();
        ListView rows = openShopTab(main, 3);
        main.findViewById(R.id.main_title_rightBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        tapRow(rows, 0);
        waitShown(main, ShopInfoView.class);

        // The title bar's left button goes back from the shop page.
        main.findViewById(R.id.main_title_leftBtn).performClick();
        // Back should show one row and not three, so openedShopList waits for a count of 1 rather
        // than reopening the tab.
        ListView back = openedShopList(main, 1);
        assertEquals("コージーベーカリー", rowText(back, 0));
        assertEquals("ベーカリー▼", ((Button) main.findViewById(R.id.main_title_rightBtn)).getText().toString());
    }

    /** A link shop/<id> gives only the id: the page fetches the shop (A39) and shows it. */
    @Test
    public void shopLinkOpensShopPageById() throws Exception {
        // Started straight from a VIEW intent carrying the shop link, without home(), so the first
        // screen shown is the shop page.
        MainActivity main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.cozycozy://shop/2")));
        View page = waitShown(main, ShopInfoView.class).getView();
        WebView web = page.findViewById(R.id.web_view);
        String url = AppRun.server() + "customer/sv/CustomerShop.php?seq=2";
        // The seq in the URL is the 2 taken from the link.
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // Only the shop's page is loading; the placeholder's dialog has gone.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count());
        // Both buttons are visible once the fetched shop has filled the page.
        assertEquals(View.VISIBLE, page.findViewById(R.id.favorateBtn).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.mapBtn).getVisibility());
    }

    @Test
    public void unreachableServerShowsShopListError() throws Exception {
        MainActivity main = home();
        try {
            // The property is set before the Shop tab is clicked, so the shop list request goes to
            // that address.
            System.setProperty("cozycozy.server", "http://127.0.0.1:1/");
            main.findViewById(R.id.buttonShop).performClick();
            // The wait ends only when the latest alert's message starts with the shop list error
            // text; a dialog with another message does not end it.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("店舗リストを取得できませんでした"));
        } finally {
            // Sits in finally so it runs even when the wait above times out and throws.
            AppRun.server();
        }
    }

    @Test
    public void favouriteButtonTogglesOnServer() throws Exception {
        MainActivity main = home();
        // Opens the first row's shop page.
        tapRow(openShopTab(main, 3), 0);
        Button favourite = waitShown(main, ShopInfoView.class).getView().findViewById(R.id.favorateBtn);
        assertEquals("お気に入り登録", favourite.getText().toString());
        // Not yet a favourite: the gray button, not the theme's.
        assertEquals(main.getColor(R.color.button_gray), background(favourite));

        // The first click registers the shop; the wait is on the label, since it changes only
        // after the click has been handled.
        favourite.performClick();
        waitFor(() -> favourite.getText().toString().equals("お気に入り解除"));
        // Once registered, the background takes the theme's buttonColor from the settings.
        assertEquals(main.getMMApplication().setting.buttonColor, background(favourite));
        // Asks the server directly, so the test checks that the change was stored and not only
        // that the label changed.
        assertEquals(1, favouriteFlag(main, "1"));

        // A second click reverses it: the label returns and the stored flag goes back to 0.
        favourite.performClick();
        waitFor(() -> favourite.getText().toString().equals("お気に入り登録"));
        assertEquals(0, favouriteFlag(main, "1"));
    }

    @Test
    public void mapButtonOpensShopMapWithItsMarker() throws Exception {
        MainActivity main = home();
        // Row 1 is the second shop.
        tapRow(openShopTab(main, 3), 1);
        waitShown(main, ShopInfoView.class).getView().findViewById(R.id.mapBtn).performClick();
        GoogleMap map = map(waitShown(main, ShopMapView.class));
        // The shop map from a shop page marks just that one shop.
        waitFor(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals("コージーカフェ 駅前店", marker.getTitle());
        assertEquals("東京都新宿区西新宿1-1-1", marker.getSnippet());
        assertEquals(35.690921, marker.getPosition().latitude, 1e-9);
        assertEquals(139.700258, marker.getPosition().longitude, 1e-9);
        // A delta of 0 means the zoom must be exactly 16, unlike the 13 and 10 of the whole-list
        // map.
        assertEquals(16f, map.getCamera().getZoom(), 0f);
    }

    /** A shop without a position, before the device has a fix: no marker. */
    @Test
    public void shopWithoutAPositionIsNotMarked() throws Throwable {
        // withData edits the served data only while the lambda runs; the second entry of shops
        // loses its Latitude and Longitude, and row 1 below opens that shop.
        AppRun.withData(data -> data.getJSONArray("shops").getJSONObject(1).put("Latitude", "").put("Longitude", ""), () -> {
            MainActivity main = home();
            tapRow(openShopTab(main, 3), 1);
            waitShown(main, ShopInfoView.class).getView().findViewById(R.id.mapBtn).performClick();
            GoogleMap map = map(waitShown(main, ShopMapView.class));
            // No permission is granted and no fix is simulated in this test, so the empty list
            // shows that nothing is marked for the blanked position.
            assertTrue(map.getMarkers().isEmpty());
        });
    }

    /** With a fix before the tab opens, the map marks every shop of A34 and a marker opens its shop. */
    @Test
    public void shopsMapMarksServerShopsAndOpensOne() throws Exception {
        // Granted before home() so the activity starts with location access.
        grantLocation();
        MainActivity main = home();
        // The fix arrives after home is shown but before the Shop tab opens.
        fix(35.0, 139.0);
        openShopTab(main, 3);
        GoogleMap map = map(shown(main));
        // Four markers: one more than the three shops.
        waitFor(() -> map.getMarkers().size() == 4);
        List<Marker> markers = map.getMarkers();
        assertEquals(13f, map.getCamera().getZoom(), 0f);
        // Marker 0 sits at the fix's latitude 35.0, and markers 1 to 3 follow the shops in list
        // order.
        assertEquals(35.0, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("コージーカフェ 本店", markers.get(1).getTitle());
        assertEquals("コージーカフェ 駅前店", markers.get(2).getTitle());
        assertEquals("コージーベーカリー", markers.get(3).getTitle());
        assertEquals(35.465833, markers.get(3).getPosition().latitude, 1e-9);

        // The listener is called directly because this GoogleMap class only stores it and draws no
        // info windows to tap.
        map.getOnInfoWindowClickListener().onInfoWindowClick(markers.get(3));
        ShopInfoView page = waitShown(main, ShopInfoView.class);
        assertEquals(AppRun.server() + "customer/sv/CustomerShop.php?seq=3",
                shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** A fix arriving while the list is shown makes the map visible around it. */
    @Test
    public void locationFixShowsMapOnShownShopList() throws Exception {
        grantLocation();
        MainActivity main = home();
        openShopTab(main, 3);
        ShopListView list = (ShopListView) shown(main);
        View mapView = list.getView().findViewById(R.id.mapView);
        GoogleMap map = map(list);
        // Before any fix the map is kept INVISIBLE and the activity still reports its initial
        // position.
        assertEquals(View.INVISIBLE, mapView.getVisibility());
        assertTrue(main.isInitialLatLong());

        fix(35.5, 139.5);
        // The fix is stored as a string, so 35.5 reads back as "35.5".
        assertEquals("35.5", main.getLatitude());
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // A fix arriving while the list is open centres the camera on it at zoom 10.
        assertEquals(10f, map.getCamera().getZoom(), 0f);
        assertEquals(35.5, map.getCamera().getTarget().latitude, 1e-9);
        waitFor(() -> map.getMarkers().size() == 4);
        // Marker 0 is again the fix position, here with its longitude 139.5.
        assertEquals(139.5, map.getMarkers().get(0).getPosition().longitude, 1e-9);
    }

    /** The side menu's shop page entry (service 2) opens the HP list (203); a row opens its web01 page. */
    @Test
    public void sideMenuShopPagesOpenHpPage() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.main_title_menuBtn).performClick();
        ((ViewGroup) main.findViewById(R.id.main_side_menu_list)).getChildAt(1).performClick();
        ListView rows = waitShown(main, ShopHPListView.class).getView().findViewById(R.id.shopHPListView);
        // The adapter is null until the HP list has loaded, so the wait comes before the count is
        // read.
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("本店スタッフ紹介", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.shopHpTitle)).getText());

        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        // The MMWebView fragment's root view is the WebView itself.
        WebView web = (WebView) waitShown(main, MMWebView.class).getView();
        // The URL carries seq=2 for the tapped row and the settings code.
        assertEquals(AppRun.server() + "customer/sv/CustomerHP.php?bid=0&seq=2&c=" + main.getMMApplication().setting.code,
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backOnASingleShopsPageLeavesTheApp() throws Throwable {
        AppRun.withData(data -> {
            JSONArray shops = data.getJSONArray("shops");
            // Removing index 1 until one entry is left keeps only the first shop.
            while (shops.length() > 1) {
                shops.remove(1);
            }
        }, () -> {
            MainActivity main = home();
            main.findViewById(R.id.buttonShop).performClick();
            // With a single shop, the Shop tab opens that shop's page straight away instead of the
            // list.
            waitShown(main, ShopInfoView.class);
            main.onBackPressed();
            // Back from that page finishes the activity instead of returning to a list.
            assertTrue(main.isFinishing());
        });
    }

    // ---- helpers ----

    private static MainActivity home() throws Exception {
        MainActivity main = AppRun.start();
        // On the first start home is shown, images load, and then home is shown again, so waiting
        // for imageReadFlag first keeps waitShown from matching the earlier home.
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        waitShown(main, HomeView.class);
        return main;
    }

    /** Taps the Shop tab and waits for the given number of rows. */
    private static ListView openShopTab(MainActivity main, int count) {
        main.findViewById(R.id.buttonShop).performClick();
        return openedShopList(main, count);
    }

    private static ListView openedShopList(MainActivity main, int count) {
        ShopListView list = waitShown(main, ShopListView.class);
        // getWrappedList gives the plain ListView inside the sticky-header list, which the other
        // helpers index by position.
        ListView rows = ((StickyListHeadersListView) list.getView().findViewById(R.id.shopListView)).getWrappedList();
        // The null check must come first, because the adapter is unset until the rows arrive.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count);
        return rows;
    }

    private static String rowText(ListView rows, int position) {
        // Builds row position's view fresh from the adapter and reads its shop_name text.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.shop_name)).getText().toString();
    }

    private static void tapRow(ListView rows, int position) {
        // Passes position as both position and id, as a tap on that row would.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    private static int background(View button) {
        // Assumes a GradientDrawable background; getDefaultColor gives its colour for the default
        // state as an ARGB int, comparable with getColor and buttonColor.
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }

    /** The customer's FavoriteFlag of a shop, as A39 gives it. */
    private static int favouriteFlag(MainActivity main, String shopId) throws Exception {
        // Fetches the shop list for CaId=0 with this install's uuid; the reply is an array of
        // categories, each with a ShopList of shops.
        JSONArray categories = new JSONArray(AppRun.get("app/APIShopList2.php?c=" + main.getMMApplication().setting.code
                + "&ver=1.9&CaId=0&id=" + main.getMMApplication().uuid));
        for (int i = 0; i < categories.length(); i++) {
            JSONArray shops = categories.getJSONObject(i).getJSONArray("ShopList");
            for (int j = 0; j < shops.length(); j++) {
                // ShopId is compared as a string and the first match is returned.
                if (shops.getJSONObject(j).getString("ShopId").equals(shopId)) {
                    return shops.getJSONObject(j).getInt("FavoriteFlag");
                }
            }
        }
        // A missing shop fails the test instead of returning a default flag.
        throw new AssertionError("no shop " + shopId);
    }

    /** The GoogleMap of a screen's SupportMapFragment, as getMapAsync hands it. */
    private static GoogleMap map(Fragment screen) {
        SupportMapFragment fragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapFragment);
        // A one-element array, since the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        // The callback is posted and only runs while the fragment is still added, so the wait
        // below is needed before map[0] is set.
        fragment.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A GPS fix through Android's LocationManager. */
    private static void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Gives the fix a current timestamp.
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to whatever listeners the app has registered with the
        // LocationManager.
        shadowOf(manager).simulateLocation(location);
        waitFor(() -> true);
    }
}
