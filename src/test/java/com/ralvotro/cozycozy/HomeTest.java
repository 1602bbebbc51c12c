/*
 * Robolectric tests of the main screen: switching tabs, the back stack each tab keeps, the home
 * tiles and side menu, the settings of the web screens, the daily reward dialog, the news list and
 * the web home. startHome brings the app to the home screen after the first-start image load. std
 * builds the query the tests add to server paths so they read the same per-install data the app
 * uses, through AppRun.getJson and AppRun.get. settle drains the main looper and the AsyncTask
 * pool before server state is checked. Several tests run inside AppRun.withData, with a lambda
 * that changes the served data first.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.getJson;
import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.cozycozy.fragments.AccountView;
import com.ralvotro.cozycozy.fragments.CouponView;
import com.ralvotro.cozycozy.fragments.HomeView;
import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.fragments.NewsView;
import com.ralvotro.cozycozy.fragments.PointView;
import com.ralvotro.cozycozy.fragments.RegulationView;
import com.ralvotro.cozycozy.fragments.WebHomeView;
import com.ralvotro.cozycozy.fragments.WebListView;
import com.ralvotro.cozycozy.fragments.common.BranchListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Home: tabs and their back stacks, the home tiles and side menu, the daily reward and the news.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Starts the app and waits for the home a first start ends on (after the images, 910). */
    static MainActivity startHome() throws Exception {
        // imageReadFlag reaching 1 is awaited before the home screen, so tests start only after
        // the first-start image load.
        MainActivity main = AppRun.start();
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        waitShown(main, HomeView.class);
        return main;
    }

    /**
     * The app's uuid ties each read to this install, so server values such as InformationRead or
     * Unit reflect what the app itself did.
     */
    static String std(MainActivity main) {
        return "?s=12800&os=Android&tp=1&id=" + main.getMMApplication().uuid;
    }

    /** Runs the main looper until no request is in flight any more. */
    static void settle() throws InterruptedException {
        // The AsyncTask executor is cast to ThreadPoolExecutor to reach its active count and its
        // queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // quiet counts passes in a row in which the pool had no running task and an empty queue.
        // Any busy pass resets it to 0, so the loop ends only after 10 calm passes, each followed
        // by a 20 ms sleep (about 200 ms in all). Each pass idles the main looper first, so
        // callbacks posted by finished tasks run and may start new ones.
        for (int quiet = 0; quiet < 10; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    @Test
    public void tabsKeepTheirStacksAndBackReturnsHome() throws Exception {
        MainActivity main = startHome();
        // Tile 0 pushes PointView onto the home tab. After a visit to the account tab, returning
        // shows PointView and not HomeView, which proves the tab kept its stack.
        main.findViewById(R.id.home_button_0).performClick();
        waitShown(main, PointView.class);
        main.findViewById(R.id.buttonAccount).performClick();
        waitShown(main, AccountView.class);
        main.findViewById(R.id.buttonHome).performClick();
        waitShown(main, PointView.class);

        // The title's left button pops the tab back to its first screen.
        main.findViewById(R.id.main_title_leftBtn).performClick();
        waitShown(main, HomeView.class);
        // Back on the tab's first screen with nothing stacked leaves the app.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingTheShownTabClearsItsStack() throws Exception {
        MainActivity main = startHome();
        main.findViewById(R.id.home_button_0).performClick();
        waitShown(main, PointView.class);
        // The home tab is already the shown tab here, so the tap clears its stack instead of
        // switching tabs.
        main.findViewById(R.id.buttonHome).performClick();
        waitShown(main, HomeView.class);
        // Again on the tab's first screen, with nothing stacked.
        main.findViewById(R.id.buttonHome).performClick();
        waitShown(main, HomeView.class);
        // The stack was cleared, so back finishes the activity instead of returning to PointView.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tileAndSideMenuOpenTheirScreens() throws Exception {
        MainActivity main = startHome();
        main.findViewById(R.id.home_button_1).performClick();
        waitShown(main, CouponView.class);
        main.onBackPressed();
        waitShown(main, HomeView.class);

        // The side menu's rows are the children of this group: index 2 is the official site entry
        // (its title is checked first) and index 3 opens a web list.
        ViewGroup side = main.findViewById(R.id.main_side_menu_list);
        main.findViewById(R.id.main_title_menuBtn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_side_menu).getVisibility());
        assertEquals("公式サイト", ((TextView) side.getChildAt(2).findViewById(R.id.side_menu_title)).getText().toString());
        side.getChildAt(2).performClick();
        // The fragment's root view is cast straight to WebView; it must have loaded the official
        // page from the test server.
        WebView web = (WebView) waitShown(main, MMWebView.class).getView();
        assertEquals(AppRun.server() + "app/AppOfficial.php", shadowOf(web).getLastLoadedUrl());

        main.onBackPressed();
        waitShown(main, HomeView.class);
        main.findViewById(R.id.main_title_menuBtn).performClick();
        side.getChildAt(3).performClick();
        ListView list = waitShown(main, WebListView.class).getView().findViewById(R.id.listView);
        // The three rows and the title of the second row come from the served side-menu data for
        // entry 3.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("本店に電話する", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textView)).getText().toString());
    }

    /** A web page: the camera for the shop's own pages only, no plain-http parts, links as a browser opens them. */
    @Test
    public void webPageAllowsWhatABrowserWould() throws Exception {
        MainActivity main = startHome();
        main.findViewById(R.id.main_title_menuBtn).performClick();
        ((ViewGroup) main.findViewById(R.id.main_side_menu_list)).getChildAt(2).performClick();
        WebView web = (WebView) waitShown(main, MMWebView.class).getView();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // AppRun.permission answers a page permission request from the given origin: the shop's
        // own server is granted and any other origin is denied.
        assertEquals("granted", AppRun.permission(web, AppRun.server() + "app/AppOfficial.php"));
        assertEquals("denied", AppRun.permission(web, "https://other.example/"));

        // With checkActivities on, starting an intent that no installed activity resolves throws,
        // which is how a missing mail app is simulated below.
        shadowOf(main.getApplication()).checkActivities(true);
        // Earlier starts are cleared so the null check below sees only what the intent link
        // caused.
        shadowOf(main).clearNextStartedActivities();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An intent link that names one of the app's own screens opens none.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent:#Intent;component=com.ralvotro.cozycozy/.PhotoActivity;end"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // A mail link with no mail app asks for one.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:shop@example.com"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void dailyRewardShownOncePerDay() throws Exception {
        MainActivity main = startHome();
        // The reward dialog is picked out by its loginViewGet field, because another dialog may be
        // the latest while the app is still starting.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.loginViewGet) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // loginViewGet must read 1, and loginViewOwn must equal the Unit value that APIUnit.php
        // reports for this install.
        assertEquals("1", ((TextView) dialog.findViewById(R.id.loginViewGet)).getText().toString());
        assertEquals(String.valueOf(getJson("app/APIUnit.php" + std(main)).getInt("Unit")),
                ((TextView) dialog.findViewById(R.id.loginViewOwn)).getText().toString());
        // OK closes the dialog and the app moves on to PointView.
        dialog.findViewById(R.id.loginViewOkBtn).performClick();
        assertFalse(dialog.isShowing());
        waitShown(main, PointView.class);

        // A second start the same day: the server gives nothing, so no dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        startHome();
        // settle lets the second start's requests finish, so a late reward dialog would appear
        // before the count is compared.
        settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newsListOpensFromHomeAndIsMarkedRead() throws Exception {
        MainActivity main = startHome();
        // InformationRead starts at 0 on the server and must be 1 once the news list has been
        // opened and the app's requests have settled.
        assertEquals(0, getJson("app/APITopUpdate.php" + std(main)).getInt("InformationRead"));
        main.findViewById(R.id.news_framelayout).performClick();
        ListView list = waitShown(main, NewsView.class).getView().findViewById(R.id.newsList);
        // The expected entries are fetched from the same endpoint, so the length and the third
        // title are checked against server data rather than fixed values.
        JSONArray news = new JSONArray(AppRun.get("app/APIInformation.php" + std(main)));
        waitFor(() -> list.getAdapter().getCount() == news.length());
        assertEquals(news.getJSONObject(2).getString("Title"),
                ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.newsTitle)).getText().toString());
        settle();
        assertEquals(1, getJson("app/APITopUpdate.php" + std(main)).getInt("InformationRead"));
    }

    /** A news entry the app can't read: the list shows those before it, with the error. */
    @Test
    public void brokenNewsEntryLeavesTheOnesBeforeIt() throws Throwable {
        // Removing Title from the entry at index 2 makes it unreadable; entries 0 and 1 stay in
        // the list, hence a count of 2.
        AppRun.withData(data -> data.getJSONArray("news").getJSONObject(2).remove("Title"), () -> {
            MainActivity main = startHome();
            main.findViewById(R.id.news_framelayout).performClick();
            ListView list = waitShown(main, NewsView.class).getView().findViewById(R.id.newsList);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("ニュースを取得できませんでした。"));
            assertEquals(2, list.getCount());
        });
    }

    /** A web list's mail entry with no mail app says so. */
    @Test
    public void webListMailEntryWithoutAMailApp() throws Throwable {
        // Appends a fourth row (index 3), with a mailto URL, to the list of side entry 3 after its
        // three served rows.
        AppRun.withData(data -> data.getJSONObject("setting").getJSONArray("SideMenuList").getJSONObject(3).getJSONArray("List")
                .put(new org.json.JSONObject().put("ListTitle", "メールで問い合わせる").put("ListUrl", "mailto:shop@example.com")), () -> {
            MainActivity main = startHome();
            main.findViewById(R.id.main_title_menuBtn).performClick();
            ((ViewGroup) main.findViewById(R.id.main_side_menu_list)).getChildAt(3).performClick();
            ListView list = waitShown(main, WebListView.class).getView().findViewById(R.id.listView);
            // With activity checks on and nothing installed to send mail, the start fails and the
            // app shows its failure toast.
            shadowOf(main.getApplication()).checkActivities(true);
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
            assertEquals("メールを送ることに失敗しました。", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void webHomeShowsTheTopPageAndItsNavigationBar() throws Exception {
        MainActivity main = startHome();
        // Setting the flag on the loaded setting and tapping the home tab again makes that tab
        // show WebHomeView instead of HomeView.
        main.getMMApplication().setting.topWebViewFlag = 1;
        main.findViewById(R.id.buttonHome).performClick();
        WebView web = waitShown(main, WebHomeView.class).getView().findViewById(R.id.webView);
        assertEquals(main.getMMApplication().setting.topWebViewURL, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals(View.VISIBLE, main.getMainWebNavi().getVisibility());

        // Pretending the page has history lets the navigation bar's back button call goBack
        // exactly once.
        shadowOf(web).setCanGoBack(true);
        main.getWebBack().performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Open-with asks in an alert before leaving for a browser.
        main.findViewById(R.id.main_title_OpenWithBtn).performClick();
        assertEquals("ブラウザで開きますか？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void restoredScreenTakesItsTabBack() throws Exception {
        MainActivity main = startHome();
        main.findViewById(R.id.news_framelayout).performClick();
        ListView list = waitShown(main, NewsView.class).getView().findViewById(R.id.newsList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The first news entry's button opens its page in MMWebView on the home tab; the info tab
        // then opens RegulationView through AccountInfoTest.infoButton(main, 4).
        list.getAdapter().getView(0, null, list).findViewById(R.id.newsButton).performClick();
        waitShown(main, MMWebView.class);
        main.findViewById(R.id.buttonInfo).performClick();
        AccountInfoTest.infoButton(main, 4).performClick();
        waitShown(main, RegulationView.class);

        // Back on the home tab its top screen, the news page, comes back, and the left button then
        // pops to the news list beneath it.
        main.findViewById(R.id.buttonHome).performClick();
        waitShown(main, MMWebView.class);
        main.findViewById(R.id.main_title_leftBtn).performClick();
        waitShown(main, NewsView.class);
    }

    /** With branches, the point tile opens the point card; other services list the branches first. */
    @Test
    public void pointTileSkipsTheBranchList() throws Throwable {
        // BranchFlag 1 turns on branches: the point tile still goes straight to PointView, while
        // tile 1 shows BranchListView first.
        AppRun.withData(data -> data.getJSONObject("setting").put("BranchFlag", 1), () -> {
            MainActivity main = startHome();
            main.findViewById(R.id.home_button_0).performClick();
            waitShown(main, PointView.class);
            main.onBackPressed();
            waitShown(main, HomeView.class);
            main.findViewById(R.id.home_button_1).performClick();
            waitShown(main, BranchListView.class);
        });
    }

    @Test
    public void openWithButtonShowsOnTheWebHomeByBrowserButtonFlag() throws Throwable {
        // TopWebViewFlag 1 in the served setting makes the first start land on WebHomeView; the
        // open-with button is expected only while that screen is on top.
        AppRun.withData(data -> data.getJSONObject("setting").put("TopWebViewFlag", 1), () -> {
            MainActivity main = AppRun.start();
            // The button is looked up once, and its visibility is then read or polled as the
            // screens change.
            View openWith = main.findViewById(R.id.main_title_OpenWithBtn);
            waitShown(main, WebHomeView.class);
            waitFor(() -> openWith.getVisibility() == View.VISIBLE);
            main.findViewById(R.id.buttonAccount).performClick();
            waitShown(main, AccountView.class);
            assertEquals(View.GONE, openWith.getVisibility());

            main.findViewById(R.id.buttonHome).performClick();
            waitShown(main, WebHomeView.class);
            main.findViewById(R.id.main_title_menuBtn).performClick();
            ((ViewGroup) main.findViewById(R.id.main_side_menu_list)).getChildAt(2).performClick();
            waitShown(main, MMWebView.class);
            main.onBackPressed();
            waitShown(main, WebHomeView.class);
            waitFor(() -> openWith.getVisibility() == View.VISIBLE);
            // Clearing browserButtonFlag at runtime hides the button the next time the web home is
            // shown.
            main.getMMApplication().setting.browserButtonFlag = 0;
            main.findViewById(R.id.buttonHome).performClick();
            waitShown(main, WebHomeView.class);
            assertEquals(View.GONE, openWith.getVisibility());
        });
    }
}
