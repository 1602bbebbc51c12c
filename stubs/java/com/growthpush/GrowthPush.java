/*
 * Stand-in for the GrowthPush push-service SDK (the service is not served here). Keeps the receive
 * handler the app sets, for PushReceiver, and records tracked events.
 */
package com.growthpush;

import android.util.Log;

import com.growthpush.handler.BaseReceiveHandler;

import java.util.ArrayList;
import java.util.List;

public class GrowthPush {
    private static final String TAG = "GrowthPush";

    private static final GrowthPush sInstance = new GrowthPush();

    private volatile BaseReceiveHandler mReceiveHandler;
    private final List<String> mTrackedEvents = new ArrayList<>();

    private GrowthPush() {
    }

    public static GrowthPush getInstance() {
        return sInstance;
    }

    public void setReceiveHandler(BaseReceiveHandler handler) {
        mReceiveHandler = handler;
    }

    public BaseReceiveHandler getReceiveHandler() {
        return mReceiveHandler;
    }

    public synchronized void trackEvent(String name) {
        Log.d(TAG, "trackEvent " + name);
        mTrackedEvents.add(name);
    }

    /** The event names tracked so far, oldest first. */
    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(mTrackedEvents);
    }
}
