/*
 * Tests the menu and photo screens reached from the home tiles. tapTile starts the app, waits for
 * the home screen and clicks the tile whose label matches. The menu tests read the sticky list's
 * wrapped ListView and its category dialog. The photo tests tap a grid cell and build, with
 * Robolectric, the PhotoActivity whose start was recorded, because Robolectric only records
 * activity starts and does not run them. The last test taps a link inside a photo comment and
 * follows the WebActivity it starts in the same way.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.cozycozy.fragments.HomeView;
import com.ralvotro.cozycozy.fragments.MenuInfoView;
import com.ralvotro.cozycozy.fragments.MenuListView;
import com.ralvotro.cozycozy.fragments.PhotoListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The home tiles メニュー (214 → 510) and フォト (210 → PhotoActivity → WebActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuPhotoTest {

    @Test
    public void menuTileListsMenusWithPricesAndOpensOne() throws Exception {
        MainActivity main = tapTile("メニュー");
        StickyListHeadersListView sticky = waitShown(main, MenuListView.class).getView().findViewById(R.id.menuListView);
        // StickyListHeadersListView wraps a plain ListView, and the rows and their adapter are
        // read from that inner list.
        ListView rows = sticky.getWrappedList();
        // The adapter appears only after the menu data arrives, so both its presence and the count
        // of five are awaited.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("ブレンドコーヒー", text(row, R.id.menuName));
        assertEquals("450円", text(row, R.id.price));

        // The right title button opens the category choice. Item 2 is フード, and choosing it narrows
        // the list to two rows and shows the category with ▼ on the button.
        main.findViewById(R.id.main_title_rightBtn).performClick();
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"すべて", "ドリンク", "フード", "デザート"}, choice.getItems());
        choice.clickOnItem(2);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("フード▼", ((TextView) main.findViewById(R.id.main_title_rightBtn)).getText().toString());
        assertEquals("クラブハウスサンド", text(rows.getAdapter().getView(0, null, rows), R.id.menuName));

        // Row 1 of the filtered list is the menu whose detail page has id 4 in the test data.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        MenuInfoView info = waitShown(main, MenuInfoView.class);
        WebView page = info.getView().findViewById(R.id.web_view);
        assertEquals(AppRun.server() + "app/AppMenu.php?id=4", shadowOf(page).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // The detail page refuses permission requests from origins other than the shop's own
        // server.
        assertEquals("denied", AppRun.permission(page, "https://other.example/"));
    }

    /** A menu the app can't read: the list shows those before it, with the error. */
    @Test
    public void brokenMenuLeavesTheOnesBeforeIt() throws Throwable {
        // Removing Guide from the menu at index 3 makes it unreadable; the three menus before it
        // remain, hence a count of 3.
        AppRun.withData(data -> data.getJSONArray("menus").getJSONObject(3).remove("Guide"), () -> {
            MainActivity main = tapTile("メニュー");
            StickyListHeadersListView sticky = waitShown(main, MenuListView.class).getView().findViewById(R.id.menuListView);
            waitFor(() -> alertSays("メニューリストを取得できませんでした。"));
            assertEquals(3, sticky.getWrappedList().getAdapter().getCount());
        });
    }

    /** A grid tap opens the pager on that photo of the chosen category; texts follow the page. */
    @Test
    public void photoTileOpensPagerOnTappedPhoto() throws Exception {
        MainActivity main = tapTile("フォト");
        GridView grid = waitShown(main, PhotoListView.class).getView().findViewById(R.id.photoGrid);
        waitFor(() -> grid.getAdapter().getCount() == 5);
        main.findViewById(R.id.main_title_rightBtn).performClick();
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"すべて", "店内", "料理"}, choice.getItems());
        // Category 2, 料理, leaves three photos; position 1 among them opens the pager on a page
        // that is not the first, so prevView is visible.
        choice.clickOnItem(2);
        waitFor(() -> grid.getAdapter().getCount() == 3);

        PhotoActivity photos = openPhoto(main, grid, 1);
        assertEquals("クラブハウスサンド", text(photos, R.id.titleView));
        assertEquals("本店限定メニューです。", text(photos, R.id.commentView));
        assertEquals("2025/04/04", text(photos, R.id.dateView));
        assertEquals(View.VISIBLE, photos.findViewById(R.id.prevView).getVisibility());

        // frames lets the pager's scroll run to its end before the texts are read; on the last
        // page nextView is INVISIBLE.
        photos.findViewById(R.id.nextView).performClick();
        frames(photos);
        assertEquals("焼きたてパン", text(photos, R.id.titleView));
        assertEquals("2025/04/05", text(photos, R.id.dateView));
        assertEquals(View.INVISIBLE, photos.findViewById(R.id.nextView).getVisibility());
    }

    /** A photo the app can't read: the grid shows those before it, with the error. */
    @Test
    public void brokenPhotoLeavesTheOnesBeforeIt() throws Throwable {
        // Removing Comment from the photo at index 4 leaves the four before it in the grid.
        AppRun.withData(data -> data.getJSONArray("photos").getJSONObject(4).remove("Comment"), () -> {
            MainActivity main = tapTile("フォト");
            GridView grid = waitShown(main, PhotoListView.class).getView().findViewById(R.id.photoGrid);
            waitFor(() -> alertSays("写真リストを取得できませんでした。"));
            assertEquals(4, grid.getCount());
        });
    }

    /**
     * Native graphics give the text view a real layout, so tapLink can compute where the link lies
     * on screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoCommentLinkOpensWebActivity() throws Exception {
        MainActivity main = tapTile("フォト");
        GridView grid = waitShown(main, PhotoListView.class).getView().findViewById(R.id.photoGrid);
        waitFor(() -> grid.getAdapter().getCount() == 5);
        PhotoActivity photos = openPhoto(main, grid, 2);
        TextView comment = photos.findViewById(R.id.commentView);
        String url = AppRun.server() + "app/AppMenu.php?id=2";
        assertEquals("詳しくは " + url + " をご覧ください。", comment.getText().toString());

        // The tap starts WebActivity; it is built from the recorded intent, and the first child of
        // its content view is taken as its WebView.
        tapLink(comment);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started(WebActivity.class)).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    // ---- helpers ----

    /** Starts the app and taps the home tile with the title. */
    private static boolean alertSays(String start) {
        // True once the newest alert's message begins with start; the null check keeps it false
        // while no alert exists yet.
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(start);
    }

    private static MainActivity tapTile(String title) throws Exception {
        MainActivity main = AppRun.start();
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        View home = waitShown(main, HomeView.class).getView();
        // The home screen has six tile slots, named home_text_0 to 5 and home_button_0 to 5, so
        // their ids are resolved by name for each index; when no label matches, an AssertionError
        // is thrown.
        for (int i = 0; i < 6; i++) {
            if (title.equals(text(home, main.getResources().getIdentifier("home_text_" + i, "id", main.getPackageName())))) {
                home.findViewById(main.getResources().getIdentifier("home_button_" + i, "id", main.getPackageName())).performClick();
                return main;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** Taps a grid cell and runs the PhotoActivity it starts until its photos are shown. */
    private static PhotoActivity openPhoto(MainActivity main, GridView grid, int position) {
        // A fresh view for the position is passed to performItemClick, so the grid's item listener
        // fires as it would on a tap.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, started(PhotoActivity.class)).setup().get();
        // A non-empty title is taken as the sign that the photos have loaded.
        waitFor(() -> text(photos, R.id.titleView).length() > 0);
        return photos;
    }

    /** The last activity start of the class (the app's others, e.g. the permission request, are skipped). */
    private static Intent started(Class<?> type) {
        Intent found = null;
        // Drains every recorded start from the application's queue and keeps the last whose
        // component class matches. Starts of other classes and implicit intents with no component
        // are dropped, so the queue is empty afterwards.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                found = next;
            }
        }
        assertNotNull("not started: " + type.getSimpleName(), found);
        return found;
    }

    /** Draws the window frame by frame for a second, as the screen does while the pager settles. */
    private static void frames(android.app.Activity activity) {
        // A 1×1 bitmap is enough for draw to run; 60 frames of 16 ms each advance the looper clock
        // by 960 ms.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A finger's tap on the first link of the text view. */
    private static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        // One past the span's start puts the touch inside the link's first character rather than
        // on its edge.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates are shifted by the total padding to become view coordinates, and y is
        // the middle of the link's line.
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, form a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Throws if the id is missing or does not name a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
