/*
 * Runs the app's scratch flow against the server at AppRun.server(), with native graphics so the
 * card's pixels can be read. homeAsWinner stores a fresh uuid whose waiting draw is a prize before
 * starting the app, scratch opens a card with two strokes, and centrePixel reads what the card
 * draws at its centre. The tests cover a won card and the alarm for the next one, a draw the
 * server refuses because it was already taken, using a prize from the history list, and the
 * alarm's notification opening the scratch screen of its branch.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static com.ralvotro.cozycozy.CouponPointStampTest.home;
import static com.ralvotro.cozycozy.CouponPointStampTest.tapRow;
import static com.ralvotro.cozycozy.CouponPointStampTest.text;
import static com.ralvotro.cozycozy.CouponPointStampTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.fragments.ScratchHistoryListView;
import com.ralvotro.cozycozy.fragments.ScratchHistoryUseView;
import com.ralvotro.cozycozy.fragments.ScratchView;
import com.ralvotro.cozycozy.view.common.ScratchPaintView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.UUID;

/**
 * Scratch cards: scratching one, the history of won prizes and the notification of the next card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest {

    @Test
    public void scratchTileCardShowsThePrizeAndSetsTheNextTime() throws Exception {
        // A winning uuid is needed so that the button for using the prize appears after
        // scratching.
        MainActivity main = homeAsWinner();
        tile(main, "スクラッチ");
        View screen = waitShown(main, ScratchView.class).getView();
        scratch(screen);

        View use = screen.findViewById(R.id.buttonScratchUse);
        waitFor(() -> use.getVisibility() == View.VISIBLE);
        assertEquals("使用する", text(screen, R.id.buttonScratchUse));
        // The server's history for this uuid must now hold the one prize won.
        JSONArray won = new JSONArray(AppRun.get("app/APIScratchHistory.php?id=" + main.getMMApplication().uuid));
        assertEquals(1, won.length());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        long next = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The next card is booked as an alarm about 1440 minutes (24 hours) ahead; the 60 s margin
        // covers the time the test has run since the alarm was set.
        assertTrue(String.valueOf(next), Math.abs(next - 1440 * 60000L) < 60000);
    }

    @Test
    public void scratchTheServerRefusesCoversTheCardAgain() throws Exception {
        MainActivity main = home();
        tile(main, "スクラッチ");
        View screen = waitShown(main, ScratchView.class).getView();
        ScratchPaintView card = screen.findViewById(R.id.imageScratch);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // the waiting draw is taken first (U07) by another call, so the app's U07 is refused
        String id = main.getMMApplication().uuid;
        // Fetching the draw and updating it with its ScratchID and WinNo uses it up on the server
        // before the app sends its own update.
        JSONObject draw = AppRun.getJson("app/APIScratch.php?id=" + id);
        AppRun.get("app/APIScratchUpdate.php?id=" + id + "&ScratchID=" + draw.getInt("ScratchID") + "&WinNo=" + draw.getInt("WinNo"));

        scratch(screen);
        // After the refusal, the card is drawn covered again and stays enabled, and no use button
        // is shown.
        waitFor(() -> centrePixel(card) == 0xFFC0C0C0);  // the coating
        assertTrue(card.isEnabled());
        assertTrue(screen.findViewById(R.id.buttonScratchUse).getVisibility() != View.VISIBLE);
    }

    @Test
    public void historyListsAWonPrizeThatCanBeUsed() throws Exception {
        MainActivity main = homeAsWinner();
        String id = main.getMMApplication().uuid;
        // The prize is taken on the server before the screen opens, so the screen shows the timer
        // to the next card instead of a fresh card.
        JSONObject draw = AppRun.getJson("app/APIScratch.php?id=" + id);
        AppRun.get("app/APIScratchUpdate.php?id=" + id + "&ScratchID=" + draw.getInt("ScratchID") + "&WinNo=" + draw.getInt("WinNo"));
        tile(main, "スクラッチ");
        View screen = waitShown(main, ScratchView.class).getView();
        waitFor(() -> screen.findViewById(R.id.textScratchTimer).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.textScratchTimer).startsWith("23時間"));

        screen.findViewById(R.id.scratchHistory).performClick();
        ListView list = waitShown(main, ScratchHistoryListView.class).getView().findViewById(R.id.scratchList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row shows the prize's Text from the draw.
        assertEquals(draw.getString("Text"), text(list.getAdapter().getView(0, null, list), R.id.textView));
        tapRow(list, 0);
        View prize = waitShown(main, ScratchHistoryUseView.class).getView();
        // Back on the confirmation keeps the button.
        prize.findViewById(R.id.buttonScratchUse).performClick();
        // Cancelling the dialog is the Back case, after which the use button must still be
        // visible.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, prize.findViewById(R.id.buttonScratchUse).getVisibility());
        prize.findViewById(R.id.buttonScratchUse).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // 使用

        ScratchPaintView card = prize.findViewById(R.id.imageScratch);
        // The expected look of a used prize is the top-left pixel of the server's
        // scratch_used.png, which the card must then show at its centre.
        int used = BitmapFactory.decodeStream(new URL(AppRun.server() + "img/scratch_used.png").openStream()).getPixel(0, 0);
        waitFor(() -> centrePixel(card) == used);
        // Using the prize empties the server's history for this uuid.
        assertEquals(0, new JSONArray(AppRun.get("app/APIScratchHistory.php?id=" + id)).length());
    }

    @Test
    public void scratchNotificationOpensTheScratchCardOfItsBranch() throws Exception {
        // Branch 2 comes from the link, and the notification has to carry it back.
        MainActivity main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.cozycozy://home/scratch?branch=2")));
        scratch(waitShown(main, ScratchView.class).getView());
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        // The alarm is awaited because it is only booked once the scratch has been handled.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        // Sending the alarm's PendingIntent does what the alarm does when it fires.
        alarm.send();
        // A second notification before the first is tapped leaves the first one working.
        alarm.send();

        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The first notification's tap intent must not be cancelled by the second one.
        assertFalse(shadowOf(notification.contentIntent).isCanceled());
        assertEquals("スクラッチができるようになりました！", notification.extras.getString(Notification.EXTRA_TEXT));

        // Starting the app with the intent saved in the notification must show the scratch screen
        // for branch 2.
        MainActivity opened = AppRun.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("2", waitShown(opened, ScratchView.class).getArguments().getString("branchId"));
    }

    /**
     * Starts the app as a fresh customer whose waiting draw on the stand-in is a prize: the
     * stand-in draws at random, so ids are tried until one draws a prize.
     */
    private static MainActivity homeAsWinner() throws Exception {
        String id;
        do {
            // Each try asks the server for the draw of a new random uuid. The loop repeats while
            // WinNo is 0 and has no upper bound.
            id = UUID.randomUUID().toString();
        } while (AppRun.getJson("app/APIScratch.php?id=" + id).getInt("WinNo") == 0);
        MMApplication app = (MMApplication) RuntimeEnvironment.getApplication();
        // The uuid is written under DeviceUuid / DeviceUuidKey with commit, so it is stored before
        // the app starts, and it is also copied to app.uuid, which the tests read.
        app.getSharedPreferences("DeviceUuid", Context.MODE_PRIVATE).edit().putString("DeviceUuidKey", id).commit();
        app.uuid = id;
        return home();
    }

    /** Waits for the card and scratches it open with two strokes (rows 0-1, then rows 2-4). */
    private static void scratch(View screen) {
        ScratchPaintView card = screen.findViewById(R.id.imageScratch);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // Rows at 5 % and 35 % of the height are the y=10 and y=70 strokes on a 200-high card,
        // which clear 20 % and then reach the 50 % that opens it.
        for (float row : new float[]{0.05f, 0.35f}) {
            float y = card.getHeight() * row;
            long t = SystemClock.uptimeMillis();
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
            // Each stroke runs from the left edge through the middle to the last pixel column.
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, card.getWidth() / 2f, y, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, card.getWidth() - 1, y, 0));
        }
    }

    private static int centrePixel(View card) {
        // Draws the card into a bitmap of its own size; the card must be laid out, since
        // createBitmap throws on a zero width or height.
        Bitmap shown = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(shown));
        return shown.getPixel(card.getWidth() / 2, card.getHeight() / 2);
    }
}
