/*
 * Drives push handling through PushReceiver broadcasts and Robolectric's notification, activity
 * and looper shadows. The first test makes the app look stopped and cached in the background, so a
 * push posts a notification. Tapping it goes to SplashActivity, then on to the pushed page, and
 * the title's left button then leads to the push list and the info screen in turn. The second test
 * keeps the app in front on the talk screen and checks that pushes there post no notification. It
 * also checks that, of the two pushes sent, only the one with Page 11 reloads the shown talk page.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.growthpush.PushReceiver;
import com.ralvotro.cozycozy.fragments.HomeView;
import com.ralvotro.cozycozy.fragments.InfoView;
import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.fragments.PushListView;
import com.ralvotro.cozycozy.fragments.TalkView;
import com.ralvotro.cozycozy.network.NetworkAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Pushes (GrowthPush stand-in): opened from the notification, and the talk reload in front. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Sends a receive broadcast straight to PushReceiver with the push's ID, BranchID, Page and
     * message as extras. It then idles the main looper, so the receiver and anything it posts have
     * run before the caller checks.
     */
    private static void push(String id, String branchId, String page) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(PushReceiver.ACTION_RECEIVE).setClass(app, PushReceiver.class)
                .putExtra("ID", id).putExtra("BranchID", branchId).putExtra("Page", page).putExtra("message", "push " + id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads every notification posted so far from the shadow NotificationManager.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void pushOpensItsPageThenPushListThenInfo() throws Exception {
        MainActivity main = AppRun.start();
        // Waits for imageReadFlag to reach 1 and for the home screen to show, so the app has
        // finished starting before it is sent away.
        waitFor(() -> main.getMMApplication().setting.imageReadFlag == 1);
        waitShown(main, HomeView.class);
        // The user leaves the app; the system stops and later reclaims its activity, and counts its
        // process as in the background.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy come in the order the system uses, so the activity is gone when
        // the push arrives.
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnDestroy(main);
        Application app = RuntimeEnvironment.getApplication();
        // The ActivityManager shadow will now report a single process for the app's package and
        // pid, marked IMPORTANCE_CACHED, which makes the app count as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        // Push 2 for branch 1 with Page 0 must post exactly one notification while the app is in
        // the background.
        push("2", "1", "0");
        assertEquals(1, notifications().size());
        // Sending the notification's PendingIntent and idling the looper acts as the tap; the
        // activity it starts must be SplashActivity.
        notifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // The launch intent carries the push into a new MainActivity, whose page URL is built from
        // pushInfo with the uuid, bid=1 and PushId=2 from the push.
        MainActivity again = AppRun.start(launch);
        WebView page = (WebView) waitShown(again, MMWebView.class).getView();
        assertEquals(NetworkAPI.getAppWebUrl("pushInfo") + "?s=12800&os=Android&id=" + again.getMMApplication().uuid + "&bid=1&PushId=2",
                shadowOf(page).getLastLoadedUrl());

        // Going back from the push page lands on PushListView with branch 1.
        again.findViewById(R.id.main_title_leftBtn).performClick();
        PushListView list = waitShown(again, PushListView.class);
        assertEquals("1", list.getArguments().getString("branchId"));
        ListView rows = list.getView().findViewById(R.id.pushListView);
        // The pushes of branch 1 and those of every branch.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);

        // Going back once more from the list leads to InfoView.
        again.findViewById(R.id.main_title_leftBtn).performClick();
        waitShown(again, InfoView.class);
    }

    @Test
    public void inFrontOnlyTalkPushReloadsShownTalkPage() throws Exception {
        // The app is opened straight on the talk screen by its link, so TalkView is the screen
        // shown when the pushes arrive.
        MainActivity main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.cozycozy://home/talk")));
        WebView talk = (WebView) waitShown(main, TalkView.class).getView();
        // Robolectric lists the app's process as a foreground one: the app is in front.

        push("3", "0", "5");
        // A push with Page 5 leaves the talk page as it is.
        assertEquals(0, shadowOf(talk).getReloadInvocations());
        push("4", "0", "11");
        // A push with Page 11 reloads the talk page once and clears its cache.
        assertEquals(1, shadowOf(talk).getReloadInvocations());
        assertTrue(shadowOf(talk).wasClearCacheCalled());
        // Neither push posted a notification while the app was in front.
        assertEquals(0, notifications().size());
    }
}
