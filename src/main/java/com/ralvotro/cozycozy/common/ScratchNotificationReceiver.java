/*
 * Posts a notification whenever a broadcast arrives. It shows the message extra under the app name
 * and, when tapped, opens the splash screen with the branch ID in its scratch extra. Each
 * notification gets a new ID from a counter shared across the process, so it does not replace
 * earlier notifications.
 */
package com.ralvotro.cozycozy.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.SplashActivity;

public class ScratchNotificationReceiver extends BroadcastReceiver {

    /**
     * Starts at 0 in each process, so the first ID handed out is 1, and numbering restarts from 1
     * in a new process.
     */
    private static int sId;

    @Override
    public void onReceive(Context context, Intent intent) {

        int notificationId = getNewId();
        String message = intent.getStringExtra("message");
        String branchId = intent.getStringExtra("branchId");
        // A missing branchId is sent as the text null, so the splash screen's scratch extra is
        // never absent.
        if (branchId == null) {
            branchId = "null";
        }

        //通知からアプリを起動するように
        Intent i = new Intent(context.getApplicationContext(), SplashActivity.class);
        i.putExtra("scratch", branchId);
        // Each notification's ID is its request code, so FLAG_CANCEL_CURRENT leaves the pending
        // intents of earlier notifications in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(message);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(message);
        mBuilder.setLargeIcon(largeIcon);
        mBuilder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL applies the device's default sound, vibration and lights, and setAutoCancel
        // removes the notification once it is tapped.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If the notification service is unavailable, nothing is posted.
        if (mNotificationManager != null) {

            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * 通知のIDを生成する
     *
     * @return 通知ID
     */
    private synchronized int getNewId() {
        return ++sId;
    }
}
