/*
 * Stand-in for the GrowthPush push-service SDK's default handler (the service is not served
 * here). onReceive posts a notification whose tap sends PushReceiver.ACTION_OPEN with the push
 * extras, which ends in the Callback's onOpen.
 */
package com.growthpush.handler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.growthpush.PushReceiver;

import java.util.concurrent.atomic.AtomicInteger;

public class DefaultReceiveHandler extends BaseReceiveHandler {
    private static final String CHANNEL_ID = "growthpush";
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    public DefaultReceiveHandler(Callback callback) {
        super(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        int id = sNextId.getAndIncrement();
        Intent open = new Intent(context, PushReceiver.class);
        open.setAction(PushReceiver.ACTION_OPEN);
        if (intent.getExtras() != null) {
            open.putExtras(intent.getExtras());
        }
        // A request code per notification keeps each one's extras.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
