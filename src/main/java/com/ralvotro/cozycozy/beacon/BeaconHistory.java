package com.ralvotro.cozycozy.beacon;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One beacon the device has entered, with the title B01 gave for it. receive_at is epoch ms.
 */
@Entity
public class BeaconHistory {
	@PrimaryKey(autoGenerate = true)
	public int id;

	public String ser;
	public int maj;
	public int min;
	public String title;
	public int readFlag;
	public long receive_at;
	public int func;
	public String url;
}
