/*
 * Walks the coupon, point, stamp, exchange and survey screens the way a user reaches them, from a
 * home tile or a deep link, under Robolectric. Each test starts the app through AppRun against the
 * local node server and waits on the screen fragments MainActivity shows. It checks what the views
 * display against the same server's JSON APIs. Where the app hands work to a WebView or a scanner,
 * the test plays that part: it reads the URL loaded into MMWebView and GETs it on the server, or
 * returns a scan result. Afterwards it checks that balances and use counts changed on the server.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvotro.cozycozy.fragments.CouponView;
import com.ralvotro.cozycozy.fragments.EnqueteListView;
import com.ralvotro.cozycozy.fragments.ExchangeListView;
import com.ralvotro.cozycozy.fragments.HomeView;
import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.fragments.PointView;
import com.ralvotro.cozycozy.fragments.StampView;
import com.ralvotro.cozycozy.fragments.common.BranchListView;
import com.ralvotro.cozycozy.network.NetworkAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Coupons, points, stamps, exchange and surveys, as a user reaches them from home or a link.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponPointStampTest {

    /** A shop whose data names a popup coupon: home opens it once (U11), then no more. */
    @Test
    public void popupCouponOpensFromHomeOnce() throws Throwable {
        // withData starts a separate server whose data carries popupCoupon 501. It points the app
        // back at the usual server afterwards, even if the body fails.
        AppRun.withData(data -> data.put("popupCoupon", 501), () -> {
            MainActivity main = AppRun.start();
            CouponView coupon = waitShown(main, CouponView.class);
            assertEquals(501, coupon.getArguments().getInt("pubid"));
            ViewPager pager = coupon.getView().findViewById(R.id.couponViewPager);
            // The popup shows exactly one coupon page.
            waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
            waitFor(() -> {
                try {
                    // Once the coupon has been shown, the server reports PopupCouponId 0, so home
                    // will not open it again. A checked exception is rethrown unchecked because
                    // BooleanSupplier cannot throw one.
                    return AppRun.getJson("app/APITopUpdate.php?id=" + main.getMMApplication().uuid).getInt("PopupCouponId") == 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        });
    }

    @Test
    public void couponTileUsesACouponAfterConfirming() throws Exception {
        MainActivity main = home();
        tile(main, "クーポン");
        View page = couponPage(main, "ドリンク100円引き");
        // The pager holds one page per entry in the APIVarietyCoupon array.
        assertEquals(new JSONArray(AppRun.get("app/APIVarietyCoupon.php?id=" + main.getMMApplication().uuid)).length(),
                ((ViewPager) page.getParent()).getAdapter().getCount());
        // The uses left of coupon 1 on the server, followed by "回".
        assertEquals(useTimes(main, "1") + "回", text(page, R.id.usetimesTextView));

        // Without network the button comes back for another try.
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Saved so that connectivity can be restored after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.useButton).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);  // 使用
        // Lets the click and any reply posted to the main looper run before the visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        // The button stays visible, so the use was not applied and can be retried.
        assertEquals(View.VISIBLE, page.findViewById(R.id.useButton).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        page.findViewById(R.id.useButton).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);  // 使用
        View used = page.findViewById(R.id.usedImageView);
        // The used mark appears only after the server's reply comes back.
        waitFor(() -> used.getVisibility() == View.VISIBLE);
        // Reads coupon 1's UseTimes on the server after the successful use.
        assertEquals(2, useTimes(main, "1"));
    }

    @Test
    public void couponLinkShowsOnlyItsCouponWithItsDotFocused() throws Exception {
        // Deep link naming coupon 2. The pager then holds that coupon alone.
        MainActivity main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.cozycozy://home/coupon/2")));
        View page = couponPage(main, "ケーキセット10%OFF");
        assertEquals(1, ((ViewPager) page.getParent()).getAdapter().getCount());
        ViewGroup dots = waitShown(main, CouponView.class).getView().findViewById(R.id.indexViewGroup);
        assertEquals(1, dots.getChildCount());
        // The single index dot must use the focused indicator drawable.
        assertEquals(R.drawable.page_indicator_focused, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void passCodeCouponShowsTheServersErrorThenUsesTheRightCode() throws Exception {
        MainActivity main = home();
        tile(main, "クーポン");
        View page = couponPage(main, "ケーキセット10%OFF");
        View button = page.findViewById(R.id.useButton);

        button.performClick();
        // A wrong code. The server rejects it, and its error text is shown in a dialog.
        passCode("0000");
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("承認番号が正しくありません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected code left coupon 2's count on the server at 1.
        assertEquals(1, useTimes(main, "2"));

        button.performClick();
        passCode("1234");
        View used = page.findViewById(R.id.usedImageView);
        waitFor(() -> used.getVisibility() == View.VISIBLE);
        // The right code used up coupon 2, bringing its count to 0.
        assertEquals(0, useTimes(main, "2"));
    }

    @Test
    public void pointTileEarnsByATypedCodeAndListsExpiry() throws Exception {
        MainActivity main = home();
        tile(main, "ポイント");
        int before = shownPoints(main);
        // The shown number equals the server's tp=1 balance.
        assertEquals(unit(main, 1), before);

        waitShown(main, PointView.class).getView().findViewById(R.id.codeBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("CAFE10");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String url = webUrl(main);
        // The typed code reaches CustomerTouch with TerminalType=code. SEQ is only checked as a
        // prefix, so its value is free.
        assertTrue(url, url.contains("/customer/sv/CustomerTouch.php?s=12800&os=Android&id=" + main.getMMApplication().uuid
                + "&TerminalType=code&code=CAFE10&SEQ="));
        // The page load is simulated by GETting the URL on the server, which credits the points
        // there.
        openOnServer(url);

        // Going back redisplays the point screen, which must now read 10 more than before.
        main.doBackScreen();
        assertEquals(before + 10, shownPoints(main));
        waitShown(main, PointView.class).getView().findViewById(R.id.expiryBtn).performClick();
        StringBuilder lines = new StringBuilder();
        JSONArray expiry = AppRun.getJson("app/APIExpiryList.php?tp=1&id=" + main.getMMApplication().uuid)
                .getJSONObject("Option").getJSONArray("ExpiryList");
        for (int i = 0; i < expiry.length(); i++) {
            JSONObject entry = expiry.getJSONObject(i);
            // Each expiry line is the date, four spaces, the unit and "ポイント" plus a newline. For
            // example, unit 50 gives "…    50ポイント\n".
            lines.append(entry.getString("date")).append("    ").append(entry.getString("unit")).append("ポイント\n");
        }
        // A non-empty list keeps the equality below from passing on two empty texts.
        assertTrue(expiry.length() > 0);
        assertEquals(lines.toString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }


    @Test
    public void stampLinkScansACodeThatReachesCustomerTouch() throws Exception {
        MainActivity main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.cozycozy://home/stamp")));
        View stamp = waitShown(main, StampView.class).getView();
        // expiryBtn turning visible marks the stamp screen as loaded.
        waitFor(() -> stamp.findViewById(R.id.expiryBtn).getVisibility() == View.VISIBLE);
        int before = unit(main, 2);
        // The stamp card shows the tp=2 balance as "n / 10".
        assertEquals(before + " / 10", text(stamp, R.id.stamp_no));

        // Camera permission is granted first, so the button goes straight to the scanner instead
        // of asking.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        stamp.findViewById(R.id.qrcodeBtn).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // Hands back the scanner's result with code STAMP1, as QRCodeScanActivity would.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "STAMP1"));
        String url = webUrl(main);
        assertTrue(url, url.contains("/customer/sv/CustomerTouch.php?s=12800&os=Android&id=" + main.getMMApplication().uuid
                + "&TerminalType=qr&code=STAMP1&SEQ="));
        openOnServer(url);
        // The simulated CustomerTouch visit added exactly one stamp on the server.
        assertEquals(before + 1, unit(main, 2));
    }

    @Test
    public void exchangeRowOpensTheExchangePageOfItsItem() throws Exception {
        MainActivity main = home();
        tile(main, "ポイント");
        // Waits until the point screen has loaded before tapping its exchange button.
        shownPoints(main);
        waitShown(main, PointView.class).getView().findViewById(R.id.pointExchangeBtn).performClick();
        ListView list = waitShown(main, ExchangeListView.class).getView().findViewById(R.id.exchangeListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("ドリンク1杯 (100ポイント)", text(list.getAdapter().getView(0, null, list), R.id.exchangeTitle));
        tapRow(list, 0);
        // The row at position 0 opens web02 with bid 0, type 1 and exid 1, plus the customer's
        // code from the settings.
        assertEquals(NetworkAPI.getWebUrl("web02") + "?bid=0&type=1&exid=1&c=" + main.getMMApplication().setting.code, webUrl(main));
    }

    @Test
    public void surveyTileListsSurveysAndOpensTheTappedOne() throws Exception {
        MainActivity main = home();
        tile(main, "アンケート");
        ListView list = waitShown(main, EnqueteListView.class).getView().findViewById(R.id.enqueteListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("新メニューについてのアンケート", text(list.getAdapter().getView(1, null, list), R.id.enqueteName));
        tapRow(list, 1);
        // The row at position 1 maps to eid 2, and without branches bid stays 0.
        assertEquals(NetworkAPI.getAppWebUrl("Enquete") + "?bid=0&eid=2&c=" + main.getMMApplication().setting.code, webUrl(main));
    }

    @Test
    public void surveyOfABranchWithOneSurveyOpensItDirectly() throws Exception {
        MainActivity main = home();
        main.getMMApplication().setting.branchFlag = 1;  // as A19 BranchFlag 1: services go through the branch list
        tile(main, "アンケート");
        ListView branches = waitShown(main, BranchListView.class).getView().findViewById(R.id.branchListView);
        waitFor(() -> branches.getAdapter() != null && branches.getAdapter().getCount() == 3);
        tapRow(branches, 2);  // コージーベーカリー, branch 3, whose only survey is the all-branch one
        // With one survey in that branch, the tap skips the survey list and opens it directly with
        // bid 3 and eid 1.
        assertEquals(NetworkAPI.getAppWebUrl("Enquete") + "?bid=3&eid=1&c=" + main.getMMApplication().setting.code, webUrl(main));
    }

    // ---- helpers ----

    /** Starts the app and waits for home after the first start's image load. */
    static MainActivity home() throws Exception {
        MainActivity main = AppRun.start();
        // imageReadFlag reaches 1 only after the first start's image load. Home is awaited after
        // that.
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        waitShown(main, HomeView.class);
        return main;
    }

    /** Taps the home tile with the title. */
    static void tile(MainActivity main, String title) {
        View home = waitShown(main, HomeView.class).getView();
        // Home has six tiles, home_text_0 to home_text_5, looked up by name. A tile is therefore
        // found by its label, not its position.
        for (int i = 0; i < 6; i++) {
            if (title.equals(text(home, id(main, "home_text_" + i)))) {
                home.findViewById(id(main, "home_button_" + i)).performClick();
                return;
            }
        }
        fail("no tile " + title);
    }

    static int id(MainActivity main, String name) {
        // Resolves an id resource by name at run time. The result is 0 when the name does not
        // exist.
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void tapRow(ListView list, int position) {
        // Passes the adapter's item id as performItemClick's id, as a real tap does.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    /** The URL the shown web screen (800) loaded. */
    static String webUrl(MainActivity main) {
        // The URL last handed to MMWebView's WebView, once that screen is shown.
        return shadowOf((WebView) waitShown(main, MMWebView.class).getView()).getLastLoadedUrl();
    }

    /** Plays the WebView's part: GETs the page's path and query on the stand-in. */
    static String openOnServer(String url) throws Exception {
        Uri uri = Uri.parse(url);
        return AppRun.get(uri.getEncodedPath().substring(1) + "?" + uri.getEncodedQuery());
    }

    /** The customer's balance on the stand-in (A15; tp 1 points, 2 stamps). */
    static int unit(MainActivity main, int tp) throws Exception {
        return AppRun.getJson("app/APIUnit.php?tp=" + tp + "&id=" + main.getMMApplication().uuid).getInt("Unit");
    }

    private static int shownPoints(MainActivity main) {
        View view = waitShown(main, PointView.class).getView();
        // The number is read only once expiryBtn is visible, that is, after the balance has
        // loaded.
        waitFor(() -> view.findViewById(R.id.expiryBtn).getVisibility() == View.VISIBLE);
        return Integer.parseInt(text(view, R.id.pointTextview));
    }

    /** The pager page of the coupon with the title. */
    private static View couponPage(MainActivity main, String title) {
        ViewPager pager = waitShown(main, CouponView.class).getView().findViewById(R.id.couponViewPager);
        View[] page = new View[1];
        waitFor(() -> {
            // Rechecks every attached child on each poll until one's title matches. If several
            // match, the last one wins.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (title.equals(text(pager.getChildAt(i), R.id.titleTextView))) {
                    page[0] = pager.getChildAt(i);
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /** The uses left of the coupon on the stand-in (A28). */
    private static int useTimes(MainActivity main, String couponId) throws Exception {
        JSONArray coupons = new JSONArray(AppRun.get("app/APIVarietyCoupon.php?id=" + main.getMMApplication().uuid));
        for (int i = 0; i < coupons.length(); i++) {
            // CouponId is compared as a string, so callers pass ids such as "1".
            if (couponId.equals(coupons.getJSONObject(i).getString("CouponId"))) {
                return coupons.getJSONObject(i).getInt("UseTimes");
            }
        }
        // Thrown when the server lists no coupon with that id.
        throw new AssertionError("no coupon " + couponId);
    }

    private static void passCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(code);
        // Submits the typed code with the dialog's positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
