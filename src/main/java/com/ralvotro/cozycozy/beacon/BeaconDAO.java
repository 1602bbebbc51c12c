package com.ralvotro.cozycozy.beacon;

import androidx.room.Dao;

/**
 * Named by AppDatabase.beaconDao(); no caller uses a member of it.
 */
@Dao
public interface BeaconDAO {
}
