/*
 * Stand-in for the GrowthPush push-service SDK's receiver (the service is not served here).
 * ACTION_RECEIVE delivers a push: its extras (ID, BranchID, Page, and "message" for the text) go
 * to the handler set with GrowthPush.setReceiveHandler. ACTION_OPEN is sent by a tap on the
 * notification DefaultReceiveHandler posts and goes to that handler's Callback.onOpen.
 */
package com.growthpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.growthpush.handler.BaseReceiveHandler;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.growthpush.RECEIVE";
    public static final String ACTION_OPEN = "com.growthpush.OPEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseReceiveHandler handler = GrowthPush.getInstance().getReceiveHandler();
        if (handler == null) {
            return;
        }
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            handler.onReceive(context, intent);
        } else if (ACTION_OPEN.equals(intent.getAction()) && handler.getCallback() != null) {
            handler.getCallback().onOpen(context, intent);
        }
    }
}
