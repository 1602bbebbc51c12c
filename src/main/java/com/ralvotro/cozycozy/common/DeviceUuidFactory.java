package com.ralvotro.cozycozy.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id for this install: a random UUID made on first use and kept in SharedPreferences,
 * so it stays the same across starts until the app data is cleared.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "DeviceUuid";
    private static final String PREFS_KEY = "DeviceUuidKey";

    private final String mUuid;

    public DeviceUuidFactory(Context context) {
        // Callers run on the main thread and on the beacon thread; only one of them makes the id.
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_KEY, id).apply();
            }
            mUuid = id;
        }
    }

    public String getDeviceUuid() {
        return mUuid;
    }
}
