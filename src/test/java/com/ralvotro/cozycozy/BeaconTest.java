/*
 * Drives the beacon path end to end under Robolectric. Each test sets the cozycozy.beacons
 * property and starts the app through AppRun with Bluetooth LE switched on or off. It then plays
 * the system's part by building BgScanService with the START_MONITOR intent MainActivity asked
 * for. Results are checked in three places: the rows in BeaconDB's history DAO, the notifications
 * posted to the shadow NotificationManager, and the screen MainActivity shows. These are compared
 * against titles, settings and menus fetched from the local node server. mStarted keeps
 * started-service intents across calls, so one test can look up several beacons.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.cozycozy.beacon.BeaconDB;
import com.ralvotro.cozycozy.beacon.BeaconHistory;
import com.ralvotro.cozycozy.beacon.BeaconHistoryDAO;
import com.ralvotro.cozycozy.beacon.BgScanService;
import com.ralvotro.cozycozy.common.Utils;
import com.ralvotro.cozycozy.fragments.BeaconListView;
import com.ralvotro.cozycozy.fragments.HomeView;
import com.ralvotro.cozycozy.fragments.InfoView;
import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.network.NetworkAPI;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Beacons: MainActivity starts BgScanService on A18's beacons; a beacon in range gets its
 * title from B01, is kept in the history and notified (or broadcast while the app is in front);
 * the notification and the Info tab's beacon list open the beacon page (BW01).
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Used both in the beacons property and in the expected ser= query values, so the rows and
     * URLs built here match what the service records.
     */
    private static final String UUID = "3f1e6a52-9d4c-4b7e-8a21-5c0d7e9b1a44";

    /**
     * getNextStartedService removes each intent it returns, so intents already drained are kept
     * here for a second started() call in the same test.
     */
    private final List<Intent> mStarted = new ArrayList<>();

    @Before
    public void setUp() {
        // Default list, in the form uuid:major:minor, holding one beacon with major 1 and minor 1.
        // Tests that need two beacons overwrite it with a comma-separated list before starting the
        // app.
        System.setProperty("cozycozy.beacons", UUID + ":1:1");
    }

    @After
    public void tearDown() {
        // Cleared so the list does not carry over into other test classes run in the same JVM.
        System.clearProperty("cozycozy.beacons");
    }

    private static MainActivity start(boolean ble, Intent intent) throws Exception {
        // Must be set before AppRun.start, because the withoutBle test shows that no service is
        // started when the feature is off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        return AppRun.start(intent);
    }

    /** MainActivity's START_MONITOR for the beacon major:minor (one per A18 beacon). */
    private Intent started(int major, int minor) {
        // On each poll, drains every queued service start into mStarted and stops once three have
        // been collected. The loop below picks by extras, so the order of the starts does not
        // matter.
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                mStarted.add(i);
            }
            return mStarted.size() >= 3;
        });
        for (Intent intent : mStarted) {
            // A missing extra reads as 0, so an intent without these extras matches only the pair
            // 0:0.
            if (intent.getIntExtra(BgScanService.KEY_MAJOR, 0) == major && intent.getIntExtra(BgScanService.KEY_MINOR, 0) == minor) {
                return intent;
            }
        }
        // Reached when none of the collected intents carries the pair.
        throw new AssertionError("no START_MONITOR for " + major + ":" + minor);
    }

    /** Plays the system's part: creates BgScanService and starts it with that intent. */
    private ServiceController<BgScanService> monitor(int major, int minor) {
        // Flags 0 and start id 1. Tests that keep the controller send later deliveries with start
        // ids 2 and 3.
        return Robolectric.buildService(BgScanService.class, started(major, minor)).create().startCommand(0, 1);
    }

    private static BeaconHistoryDAO dao() {
        // A singleton, so the rows the service writes are the ones these assertions read.
        return BeaconDB.getInstance().getBeaconHistoryDAO();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(MainActivity main, int major, int minor) throws Exception {
        // Sends the same query the app sends, so the server answers with the title the app should
        // have stored and shown.
        return AppRun.getJson("app/APIBeaconTitle.php?s=12800&os=Android&id=" + main.getMMApplication().uuid
                + "&ser=" + UUID + "&maj=" + major + "&min=" + minor).getString("Title");
    }

    private static String pageUrl(MainActivity main, BeaconHistory row) {
        // seq is the stored row's receive_at formatted as yyyyMMddHHmmss. It therefore has to come
        // from the row in the DAO, not from the current time.
        return NetworkAPI.getAppWebUrl("BW01") + "?s=12800&os=Android&id=" + main.getMMApplication().uuid
                + "&ser=" + UUID + "&maj=" + row.maj + "&min=" + row.min
                + "&seq=" + Utils.DateToStr(new Date(row.receive_at), "yyyyMMddHHmmss");
    }

    /** The Info tab's menu entry title of the id, from A37. */
    private static String menuTitle(MainActivity main, int id) throws Exception {
        // The A37 reply is a JSON array whose entries pair InfoMenuID with InfoMenuTitle.
        JSONArray menu = new JSONArray(AppRun.get("app/APIInfoTabMenu2.php?s=12800&os=Android&id=" + main.getMMApplication().uuid));
        for (int i = 0; i < menu.length(); i++) {
            if (menu.getJSONObject(i).getInt("InfoMenuID") == id) {
                return menu.getJSONObject(i).getString("InfoMenuTitle");
            }
        }
        throw new AssertionError("no menu " + id);
    }

    /**
     * Depth-first search in child order for a TextView whose text equals the given text exactly.
     * It returns the first match, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void beaconInRangeIsKeptNotifiedOnceAndItsNotificationOpensItsPage() throws Exception {
        // Two beacons are configured so that a START_MONITOR intent exists for 1:2 as well.
        System.setProperty("cozycozy.beacons", UUID + ":1:1," + UUID + ":1:2");
        MainActivity main = start(true, new Intent());
        ServiceController<BgScanService> service = monitor(1, 1);
        // The notification comes only after the title reply returns on the main looper, so the
        // test polls instead of idling once.
        waitFor(() -> notifications().size() == 1);
        List<BeaconHistory> rows = dao().findAll();
        assertEquals(1, rows.size());
        assertEquals(title(main, 1, 1), rows.get(0).title);
        // The notification body is the title followed by a newline.
        assertEquals(title(main, 1, 1) + "\n", shadowOf(notifications().get(0)).getContentText().toString());

        // The same beacon again within the interval: nothing new; another beacon still counts
        // (B01 requests run in order, so its row comes after any for the repeat).
        service.startCommand(0, 2);
        // withIntent swaps in the 1:2 intent for the same service instance, delivered with start
        // id 3.
        service.withIntent(started(1, 2)).startCommand(0, 3);
        waitFor(() -> dao().find(UUID, 1, 2) != null);
        // Two rows and two notifications, so the repeated 1:1 delivery added neither.
        assertEquals(2, dao().findAll().size());
        assertEquals(2, notifications().size());

        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent. The
        // first notification belongs to 1:1, as the URL check below confirms.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // Opens the app afresh with that intent, as tapping the notification would.
        MainActivity opened = start(true, open);
        MMWebView page = waitShown(opened, MMWebView.class);
        assertEquals(pageUrl(opened, dao().find(UUID, 1, 1)), page.getArguments().getString("url"));
        assertTrue(opened.getMMApplication().isBeaconViewing);
    }

    @Test
    public void intervalFromSettingPrunesOldRowsAtTheNextInside() throws Exception {
        MainActivity main = start(true, new Intent());
        // BeaconInterval is multiplied by 60 × 1000, so a value of 30 gives 1,800,000 ms.
        long interval = 60L * 1000 * AppRun.getJson("app/APISetting.php?s=12800&os=Android&ver=1.9&id="
                + main.getMMApplication().uuid).getInt("BeaconInterval");
        long now = System.currentTimeMillis();
        // One row a minute older than the interval and one a minute younger. Reporting 1:1 should
        // drop the first and keep the second.
        dao().insert(row(1, 1, now - interval - 60000));
        dao().insert(row(1, 2, now - interval + 60000));
        monitor(1, 1);
        waitFor(() -> notifications().size() == 1);
        // Still two rows: 1:1 was replaced by a fresh row, and 1:2 survived because it lies inside
        // the interval.
        assertEquals(2, dao().findAll().size());
        // The 1:1 row now carries a time at or after the test's now, so it is the new row and not
        // the inserted one.
        assertTrue(dao().find(UUID, 1, 1).receive_at >= now);
        assertNotNull(dao().find(UUID, 1, 2));
    }

    /**
     * Builds a history row dated at the given time, with fixed title "old" and an empty url, for
     * direct insertion into the DAO.
     */
    private static BeaconHistory row(int major, int minor, long at) {
        BeaconHistory row = new BeaconHistory();
        row.ser = UUID;
        row.maj = major;
        row.min = minor;
        row.title = "old";
        row.receive_at = at;
        row.url = "";
        return row;
    }

    @Test
    public void beaconListShowsTheRowAndItsTapOpensThePage() throws Exception {
        MainActivity main = start(true, new Intent());
        monitor(1, 1);
        waitFor(() -> notifications().size() == 1);

        // Home is awaited only after the first start's image load sets imageReadFlag to 1.
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        waitShown(main, HomeView.class);
        main.findViewById(R.id.buttonInfo).performClick();
        InfoView info = waitShown(main, InfoView.class);
        // Entry 1 is the one whose tap leads to BeaconListView. Entry 2 serves elsewhere as an
        // entry that is always present.
        String menuTitle = menuTitle(main, 1);
        waitFor(() -> findText(info.getView(), menuTitle) != null);
        findText(info.getView(), menuTitle).performClick();
        BeaconListView list = waitShown(main, BeaconListView.class);
        ListView listView = list.getView().findViewById(R.id.beaconListView);
        // Only 1:1 was reported, so the list has exactly one row.
        assertEquals(1, listView.getAdapter().getCount());
        View item = listView.getAdapter().getView(0, null, listView);
        assertEquals(title(main, 1, 1), ((TextView) item.findViewById(R.id.pushItemTitle)).getText().toString());

        // A tap on the row must open the same page URL the notification opens.
        listView.performItemClick(item, 0, 0);
        MMWebView page = waitShown(main, MMWebView.class);
        assertEquals(pageUrl(main, dao().find(UUID, 1, 1)), page.getArguments().getString("url"));
    }

    @Test
    public void inFrontTheInsideIsBroadcastInsteadOfNotified() throws Exception {
        System.setProperty("cozycozy.beacons", UUID + ":1:1," + UUID + ":1:2");
        MainActivity main = start(true, new Intent());
        // The single bound connection comes from MainActivity binding during start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // Bound (as MainActivity's onResume binds) before the start, which delivers the Inside.
        ServiceController<BgScanService> service = Robolectric.buildService(BgScanService.class, started(1, 1)).create().bind().startCommand(0, 1);
        try {
            // While bound, a received beacon sets beaconReceived in the app, and no notification
            // is posted.
            waitFor(() -> main.getMMApplication().beaconReceived);
            assertEquals(1, dao().findAll().size());
            assertEquals(0, notifications().size());
        } finally {
            // The user leaves the app: MainActivity unbinds, so the next beacon is notified.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            // Unbinding from the controller plays the system's part once the activity has paused.
            service.unbind();
        }
        // The pause left exactly one unbound connection, so the service now sees no client.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // A different beacon, 1:2, is delivered after unbinding and must be notified this time.
        service.withIntent(started(1, 2)).startCommand(0, 2);
        waitFor(() -> notifications().size() == 1);
    }

    @Test
    public void notificationOfAPrunedRowOpensHome() throws Exception {
        MainActivity main = start(true, new Intent());
        monitor(1, 1);
        waitFor(() -> notifications().size() == 1);
        // A cutoff of Long.MAX_VALUE removes every history row.
        dao().deleteAllBeforeTime(Long.MAX_VALUE);

        // The notification's row is gone, so opening it lands on home with isBeaconViewing false.
        MainActivity opened = start(true, shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        waitShown(opened, HomeView.class);
        assertFalse(opened.getMMApplication().isBeaconViewing);
    }

    @Test
    public void withoutBleNothingIsMonitoredAndInfoHasNoBeaconList() throws Exception {
        MainActivity main = start(false, new Intent());
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        waitShown(main, HomeView.class);
        main.findViewById(R.id.buttonInfo).performClick();
        InfoView info = waitShown(main, InfoView.class);
        // Entry 2 is waited for first, so the absence check on entry 1 runs only after the menu
        // has rendered.
        String other = menuTitle(main, 2);
        waitFor(() -> findText(info.getView(), other) != null);
        assertNull(findText(info.getView(), menuTitle(main, 1)));
        // Nothing was queued: without BLE, MainActivity starts no monitoring service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
