/*
 * Declares the app's Room database, holding only BeaconHistory rows at schema version 1. Room
 * generates the implementation and the two DAO accessors below.
 */
package com.ralvotro.cozycozy.common;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.ralvotro.cozycozy.beacon.BeaconDAO;
import com.ralvotro.cozycozy.beacon.BeaconHistory;
import com.ralvotro.cozycozy.beacon.BeaconHistoryDAO;

@Database(entities = {BeaconHistory.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase{
    public abstract BeaconDAO beaconDao();
    public abstract BeaconHistoryDAO beaconHistoryDAO();
}
