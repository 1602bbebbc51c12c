/*
 * Stand-in for the GrowthPush push-service SDK's receive handler (the service is not served
 * here). Callback.onOpen's default starts the app's launch activity with the push extras.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiveHandler {

    public static class Callback {
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) {
                return;
            }
            if (intent.getExtras() != null) {
                launch.putExtras(intent.getExtras());
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    private final Callback mCallback;

    protected BaseReceiveHandler(Callback callback) {
        mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    /** A push has arrived; intent carries its extras. */
    public abstract void onReceive(Context context, Intent intent);
}
