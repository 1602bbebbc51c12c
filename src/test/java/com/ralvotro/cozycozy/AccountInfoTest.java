/*
 * Robolectric tests that drive MainActivity by clicking its buttons and compare what the screens
 * show with answers fetched straight from the server through AppRun, with std(main) appended to
 * each path. Helpers from AppRun and HomeTest wait until a fragment is shown or a condition holds,
 * because screens fill in after their requests complete. infoButton and transferInput reach Info
 * entries by the titles the server sends. Every test except the registration one begins on the
 * home screen through startHome.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.getJson;
import static com.ralvotro.cozycozy.AppRun.shown;
import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static com.ralvotro.cozycozy.HomeTest.settle;
import static com.ralvotro.cozycozy.HomeTest.startHome;
import static com.ralvotro.cozycozy.HomeTest.std;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.AccountView;
import com.ralvotro.cozycozy.fragments.BeaconListView;
import com.ralvotro.cozycozy.fragments.ContactView;
import com.ralvotro.cozycozy.fragments.ExchangeListView;
import com.ralvotro.cozycozy.fragments.ExchangeShopListView;
import com.ralvotro.cozycozy.fragments.HomeView;
import com.ralvotro.cozycozy.fragments.InfoView;
import com.ralvotro.cozycozy.fragments.MemberEditWebView;
import com.ralvotro.cozycozy.fragments.MemberRegistWebView;
import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.fragments.PrivacyPolicyView;
import com.ralvotro.cozycozy.fragments.RegulationView;
import com.ralvotro.cozycozy.fragments.TransferCodeGetView;
import com.ralvotro.cozycozy.fragments.TransferCodeInputView;
import com.ralvotro.cozycozy.fragments.TransferCodeView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The Account tab (member card, exchange) and the Info tab (its menu, texts and transfer codes).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    /**
     * The member code from the app's settings, which the expected URLs and card texts embed.
     */
    static String code(MainActivity main) {
        return main.getMMApplication().setting.code;
    }

    /** The Info tab's button of the A37 entry with this id, once the tab shows it. */
    static Button infoButton(MainActivity main, int menuId) throws Exception {
        // Fetching the menu directly gives the title the app shows for menuId. With no such entry
        // the title stays null and the search ends in the AssertionError; with repeated ids the
        // last one wins.
        JSONArray menu = new JSONArray(AppRun.get("app/APIInfoTabMenu2.php" + std(main)));
        String title = null;
        for (int i = 0; i < menu.length(); i++) {
            if (menu.getJSONObject(i).getInt("InfoMenuID") == menuId) {
                title = menu.getJSONObject(i).getString("InfoMenuTitle");
            }
        }
        ViewGroup buttons = waitShown(main, InfoView.class).getView().findViewById(R.id.layout_buttons);
        // The fragment may be shown before its buttons are added, so the search waits for at least
        // one.
        waitFor(() -> buttons.getChildCount() > 0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(title)) {
                return (Button) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + title);
    }

    /** Info, then the transfer entry, then its code input screen. */
    static View transferInput(MainActivity main) throws Exception {
        main.findViewById(R.id.buttonInfo).performClick();
        // Menu id 3 is the transfer entry, as the screens table in infoMenuOpensEachKindOfTarget
        // shows.
        infoButton(main, 3).performClick();
        waitShown(main, TransferCodeView.class).getView().findViewById(R.id.transferCodeInputBtn).performClick();
        return waitShown(main, TransferCodeInputView.class).getView();
    }

    @Test
    public void exchangeByBranchListsBranchesThenTheirItems() throws Exception {
        MainActivity main = startHome();
        // With branchFlag 1 the exchange button opens the branch list. Without it, as in
        // memberCardFilledAndExchangeOpensItsPage, it goes straight to the items of branch 0.
        main.getMMApplication().setting.branchFlag = 1;
        main.findViewById(R.id.buttonAccount).performClick();
        View exchange = waitShown(main, AccountView.class).getView().findViewById(R.id.pointExchangeBtn);
        // The button may start hidden, so the click waits until it is visible.
        waitFor(() -> exchange.getVisibility() == View.VISIBLE);
        exchange.performClick();
        ListView branches = waitShown(main, ExchangeShopListView.class).getView().findViewById(R.id.branchListView);
        JSONArray list = new JSONArray(AppRun.get("app/APIBranchList.php" + std(main) + "&svcid=9"));
        // The row count must match the server's list before clicking, or row 1 might not exist
        // yet.
        waitFor(() -> branches.getAdapter() != null && branches.getAdapter().getCount() == list.length());

        // Clicks the second branch and checks that its BranchId reaches the item list as the
        // branchId argument; the server's list needs at least two branches.
        branches.performItemClick(branches.getAdapter().getView(1, null, branches), 1, 1);
        ExchangeListView items = waitShown(main, ExchangeListView.class);
        assertEquals(list.getJSONObject(1).getString("BranchId"), items.getArguments().getString("branchId"));
    }

    @Test
    public void memberEditFinishReturnsToAccountWithNotice() throws Exception {
        MainActivity main = startHome();
        main.findViewById(R.id.buttonAccount).performClick();
        waitShown(main, AccountView.class).getView().findViewById(R.id.membereditBtn).performClick();
        WebView form = (WebView) waitShown(main, MemberEditWebView.class).getView();
        // The form opens on the input page with the member code as c.
        assertEquals("https://app.example/app/AppCustomerInput.php?c=" + code(main), shadowOf(form).getLastLoadedUrl());
        // A mail link with no mail app leaves the form as it is.
        shadowOf(main.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity fail when nothing resolves the intent; a true
        // return means the WebView does not load the link itself.
        assertTrue(shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "mailto:shop@example.com"));

        // Reporting the finish page by hand is what sends the app back to the Account tab with the
        // update notice.
        shadowOf(form).getWebViewClient().onPageFinished(form, "https://app.example/app/AppCustomerFinish.php");
        waitShown(main, AccountView.class);
        assertEquals("会員情報を更新しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The server asks the member to register: the start opens the registration, whose finish leads home. */
    @Test
    public void registrationOpensFromTheStartUntilTheMemberRegisters() throws Throwable {
        // The body runs with RegistFlag set to 1 in the setting data, so the start opens the
        // registration form instead of home.
        AppRun.withData(data -> data.getJSONObject("setting").put("RegistFlag", 1), () -> {
            MainActivity main = AppRun.start();
            WebView form = (WebView) waitShown(main, MemberRegistWebView.class).getView();
            String start = shadowOf(form).getLastLoadedUrl();
            assertTrue(start.endsWith("/app/AppRegistStart.php?c=" + code(main)));
            // The flag stays set while registration is pending and is checked again below once
            // home is reached.
            assertTrue(main.getMMApplication().memberRegistration);
            // The finish URL is the start URL with the page name swapped and the query dropped, so
            // '.../app/AppRegistStart.php?c=CODE' becomes '.../app/AppRegistFinish.php'.
            String finish = start.replace("AppRegistStart.php?c=" + code(main), "AppRegistFinish.php");

            // The finish page reached without registering starts the registration again.
            form.loadUrl(finish);
            shadowOf(form).getWebViewClient().onPageFinished(form, finish);
            // The app answers by loading the start URL again, and the form stays on screen.
            waitFor(() -> start.equals(shadowOf(form).getLastLoadedUrl()));
            assertTrue(shown(main) instanceof MemberRegistWebView);
            // As in the member edit test, a mail link with no mail app is kept from the form.
            shadowOf(main.getApplication()).checkActivities(true);
            assertTrue(shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "mailto:shop@example.com"));

            // The start page carries the member code as a form value. Requesting the finish page
            // directly then completes the registration on the server, so the next finish page
            // leads home.
            assertTrue(AppRun.get("app/AppRegistStart.php?c=" + code(main)).contains("value=\"" + code(main) + "\""));
            AppRun.get("app/AppRegistFinish.php?c=" + code(main));
            form.loadUrl(finish);
            shadowOf(form).getWebViewClient().onPageFinished(form, finish);
            waitShown(main, HomeView.class);
            assertFalse(main.getMMApplication().memberRegistration);

            // Leaving the form while the settings reload after its finish page keeps the screen left to.
            main.changeScreen(Screen.MemberRegistration);
            WebView again = (WebView) waitShown(main, MemberRegistWebView.class).getView();
            // The finish page here starts a settings reload while the next click moves to Account.
            shadowOf(again).getWebViewClient().onPageFinished(again, finish);
            main.findViewById(R.id.buttonAccount).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            // Waits two seconds of wall time so a late answer from that reload would have had time
            // to change the screen.
            long settled = System.currentTimeMillis() + 2000;
            waitFor(() -> System.currentTimeMillis() > settled);
            assertTrue(shown(main) instanceof AccountView);
        });
    }

    @Test
    public void memberCardFilledAndExchangeOpensItsPage() throws Exception {
        MainActivity main = startHome();
        settle();
        String uuid = main.getMMApplication().uuid;
        // A touch with this device's id is recorded first, so both the card and the expected
        // values are read after it.
        AppRun.get("customer/sv/CustomerTouch.php?id=" + uuid + "&code=CAFE10&SEQ=1");
        JSONObject unit = getJson("app/APIUnit.php" + std(main));
        main.findViewById(R.id.buttonAccount).performClick();
        View account = waitShown(main, AccountView.class).getView();

        WebView card = account.findViewById(R.id.webMembersCard);
        // The card is HTML passed to loadDataWithBaseURL; the test waits for it and then reads
        // that data.
        waitFor(() -> shadowOf(card).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(card).getLastLoadDataWithBaseURL().data;
        // Each check passes the HTML as the message, so a failure shows the whole card.
        assertTrue(html, html.contains("会員番号 " + code(main)));
        assertTrue(html, html.contains("ポイント " + unit.getInt("Unit") + "</p>"));
        assertTrue(html, html.contains("来店回数 " + unit.getInt("VisitCount") + " 回"));
        assertTrue(html, html.contains("お買い上げ金額 " + unit.getInt("PurchasePrice") + " 円"));
        ImageView barcode = account.findViewById(R.id.barcode);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        // Picasso hands its results over after a delay of the (paused) clock.
        waitFor(() -> {
            // Each poll moves the paused main looper on by 250 ms so Picasso's delayed delivery
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return barcode.getDrawable() != null;
        });

        account.findViewById(R.id.pointExchangeBtn).performClick();
        ListView items = waitShown(main, ExchangeListView.class).getView().findViewById(R.id.exchangeListView);
        waitFor(() -> items.getAdapter() != null);
        // BranchId 0 here matches bid=0 in the expected page URL, as no branch was chosen.
        JSONArray itemList = getJson("app/APIExchangeItemList.php" + std(main) + "&BranchId=0")
                .getJSONObject("Option").getJSONArray("ItemList");
        assertEquals(itemList.length(), items.getAdapter().getCount());
        // Row 1 is the second item; its ItemId and the member code must appear in the page URL the
        // web view loads.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        WebView page = (WebView) waitShown(main, MMWebView.class).getView();
        assertEquals(AppRun.server() + "customer/sv/CustomerExchangeInput.php?bid=0&type=1&exid="
                + itemList.getJSONObject(1).getString("ItemId") + "&c=" + code(main), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void infoMenuOpensEachKindOfTarget() throws Exception {
        MainActivity main = startHome();
        main.findViewById(R.id.buttonInfo).performClick();
        JSONArray menu = new JSONArray(AppRun.get("app/APIInfoTabMenu2.php" + std(main)));
        ViewGroup buttons = waitShown(main, InfoView.class).getView().findViewById(R.id.layout_buttons);
        waitFor(() -> buttons.getChildCount() > 0);
        // The beacon history entry (ID 1) is left out without beacon support.
        assertEquals(menu.length() - (MainActivity.isBeaconSupport() ? 0 : 1), buttons.getChildCount());

        // Indexed by InfoMenuID: slot 0 is unused and ids 6 and 7 both open the web view, so the
        // menu's ids must lie within 1 to 7.
        Class<?>[] screens = {null, BeaconListView.class, ContactView.class, TransferCodeView.class,
                RegulationView.class, PrivacyPolicyView.class, MMWebView.class, MMWebView.class};
        for (int i = 0; i < menu.length(); i++) {
            JSONObject entry = menu.getJSONObject(i);
            int id = entry.getInt("InfoMenuID");
            if (id == 1 && !MainActivity.isBeaconSupport()) {
                continue;
            }
            infoButton(main, id).performClick();
            // asSubclass lets waitShown take the table's Class<?> as a Fragment class.
            View screen = waitShown(main, screens[id].asSubclass(androidx.fragment.app.Fragment.class)).getView();
            // Regulation (4) and privacy policy (5) show the text the server returns for them; the
            // wait covers the request.
            if (id == 4 || id == 5) {
                TextView text = screen.findViewById(id == 4 ? R.id.regulation : R.id.privacy_policy);
                JSONObject texts = getJson(id == 4 ? "app/APIRegulation.php" + std(main) : "app/APIPrivacyPolicy.php" + std(main));
                String expected = texts.getString(id == 4 ? "Regulation" : "Privacy");
                waitFor(() -> text.getText().toString().equals(expected));
            } else if (id >= 6) {
                // Web entries load the server's WebUrl; id 6 has 1.9 appended and id 7 has nothing
                // appended.
                assertEquals(entry.getString("WebUrl") + (id == 6 ? "1.9" : ""), shadowOf((WebView) screen).getLastLoadedUrl());
            }
            // The title bar's left button returns to the Info tab before the next entry.
            main.findViewById(R.id.main_title_leftBtn).performClick();
        }
        waitShown(main, InfoView.class);
    }

    @Test
    public void transferCodeMovesPointsToASecondDevice() throws Exception {
        MainActivity first = startHome();
        settle();
        String firstId = first.getMMApplication().uuid;
        AppRun.get("customer/sv/CustomerTouch.php?id=" + firstId + "&code=CAFE50&SEQ=1");
        // Points after the touch, to compare with what the second device ends up with.
        int points = getJson("app/APIUnit.php" + std(first)).getInt("Unit");
        first.findViewById(R.id.buttonInfo).performClick();
        infoButton(first, 3).performClick();
        waitShown(first, TransferCodeView.class).getView().findViewById(R.id.transferCodeGetBtn).performClick();
        EditText shownCode = waitShown(first, TransferCodeGetView.class).getView().findViewById(R.id.transferCode);
        // The code appears once the server answers, so the test waits for a non-empty field.
        waitFor(() -> shownCode.getText().length() > 0);
        String code = shownCode.getText().toString();

        // A new install on a second device: a new device id.
        MMApplication app = first.getMMApplication();
        // Clearing the preferences file that DeviceUuidFactory keeps its id in makes the next
        // factory create a new UUID; commit writes at once, before the factory reads.
        app.getSharedPreferences("DeviceUuid", 0).edit().clear().commit();
        app.uuid = new DeviceUuidFactory(app).getDeviceUuid();
        assertNotEquals(firstId, app.uuid);
        // The second start uses the same application object, which now carries the new id.
        MainActivity second = startHome();
        View input = transferInput(second);
        ((EditText) input.findViewById(R.id.transferCode)).setText(code);
        input.findViewById(R.id.transferCodeInputBtn2).performClick();
        // The dialog appears only after the transfer request completes, so the test waits for one
        // that is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().startsWith("データの引き継ぎが完了しました。"));
        // Confirming the completion message returns to home, after which the new id's unit is read
        // from the server.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitShown(second, HomeView.class);
        assertEquals(points, getJson("app/APIUnit.php" + std(second)).getInt("Unit"));
        // VisitCount 1 is the single touch made on the first device, carried over with the points.
        assertEquals(1, getJson("app/APIUnit.php" + std(second)).getInt("VisitCount"));
    }

    /** After a transfer to the stand-in's seed member, the Account tab shows that member's card. */
    @Test
    public void transferShowsTheNewMembersCard() throws Exception {
        MainActivity main = startHome();
        main.findViewById(R.id.buttonAccount).performClick();
        WebView oldCard = waitShown(main, AccountView.class).getView().findViewById(R.id.webMembersCard);
        waitFor(() -> shadowOf(oldCard).getLastLoadDataWithBaseURL() != null);

        // The transfer code is fetched straight from the server for the device id
        // test-device-0001, not through the app.
        String code = getJson("app/APIGetTransferCode.php?s=12800&os=Android&id=test-device-0001").getString("Code");
        View input = transferInput(main);
        ((EditText) input.findViewById(R.id.transferCode)).setText(code);
        input.findViewById(R.id.transferCodeInputBtn2).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitShown(main, HomeView.class);

        main.findViewById(R.id.buttonAccount).performClick();
        WebView card = waitShown(main, AccountView.class).getView().findViewById(R.id.webMembersCard);
        // The card is reloaded for the member the code belonged to, so the wait is for that
        // member's number.
        waitFor(() -> shadowOf(card).getLastLoadDataWithBaseURL() != null
                && shadowOf(card).getLastLoadDataWithBaseURL().data.contains("会員番号 100000000001"));
    }

    @Test
    public void blankOrUnknownTransferCodeIsRefused() throws Exception {
        MainActivity main = startHome();
        View input = transferInput(main);
        ((EditText) input.findViewById(R.id.transferCode)).setText("  ");
        // A code of spaces only is refused without a request: the dialog is checked right after
        // the click, with no wait.
        input.findViewById(R.id.transferCodeInputBtn2).performClick();
        assertEquals("コードをご確認ください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Kept so the waits below can tell a new dialog from this one.
        AlertDialog blank = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.transferCode)).setText("NOSUCH");
        input.findViewById(R.id.transferCodeInputBtn2).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != blank);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("引き継ぎコードが正しくありません。"));
        // The progress bar is hidden again once the refusal is shown.
        assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());

        // A request that fails on the way hides the progress bar too.
        AlertDialog unknown = ShadowAlertDialog.getLatestAlertDialog();
        try {
            // Changes the cozycozy.server property before the click, so the request goes to that
            // local address instead.
            System.setProperty("cozycozy.server", "http://127.0.0.1:1/");
            input.findViewById(R.id.transferCodeInputBtn2).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unknown);
        } finally {
            AppRun.server();
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("引き継ぎコードを送信できませんでした。"));
        assertEquals(View.GONE, main.findViewById(R.id.main_progress).getVisibility());
    }
}
