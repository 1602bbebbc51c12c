package com.ralvotro.cozycozy.beacon;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BeaconHistoryDAO {
	/** Deletes the rows received before time (epoch ms). */
	@Query("DELETE FROM BeaconHistory WHERE receive_at < :time")
	void deleteAllBeforeTime(long time);

	/** Null when the beacon has no row. */
	@Query("SELECT * FROM BeaconHistory WHERE ser = :ser AND maj = :maj AND min = :min LIMIT 1")
	BeaconHistory find(String ser, int maj, int min);

	/** Returns the generated id. */
	@Insert
	long insert(BeaconHistory history);

	@Query("SELECT * FROM BeaconHistory")
	List<BeaconHistory> findAll();

	/** Null when there is no such row. */
	@Query("SELECT * FROM BeaconHistory WHERE id = :id")
	BeaconHistory findById(int id);
}
