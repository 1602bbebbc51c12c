package com.ralvotro.cozycozy.beacon;

import android.content.Context;

import androidx.room.Room;

import com.ralvotro.cozycozy.common.AppDatabase;

/**
 * Process-wide holder of the beacon database and of the history interval from A19.
 */
public class BeaconDB {
	private static final String DB_NAME = "beacon.db";

	private static BeaconDB sInstance;

	private final AppDatabase mDatabase;

	// One day until A19 gives BeaconInterval; 0 would delete every row on the next read.
	private volatile long mBeaconInterval = 24L * 60 * 60 * 1000;

	private BeaconDB(Context context) {
		// BeaconListView reads the history on the main thread.
		mDatabase = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
				.allowMainThreadQueries()
				.build();
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new BeaconDB(context);
		}
	}

	public static synchronized void release() {
		if (sInstance != null) {
			sInstance.mDatabase.close();
			sInstance = null;
		}
	}

	public static synchronized BeaconDB getInstance() {
		return sInstance;
	}

	public BeaconHistoryDAO getBeaconHistoryDAO() {
		return mDatabase.beaconHistoryDAO();
	}

	/** In ms. */
	public long getBeaconInterval() {
		return mBeaconInterval;
	}

	/** In ms. */
	public void setBeaconInterval(int interval) {
		mBeaconInterval = interval;
	}
}
