/*
 * Runs an Android service that takes commands in start intents to monitor or range beacon regions
 * through one shared BeaconLocationManager, and turns region entries into stored history rows and
 * user alerts. onStartCommand passes each intent to parseIntent, which rebuilds a BeaconRegion
 * from the extras and starts monitoring, stops monitoring or starts ranging; each of these creates
 * the manager and its listener on first use. When the listener reports the Inside state, old
 * history rows are pruned, and a beacon with no remaining row triggers a server title request
 * whose success and failure paths both insert a row and call appendNotification. A static binding
 * flag decides whether the alert is a broadcast or a system notification. onDestroy stops all
 * ranged and monitored regions and drops the manager.
 */
package com.ralvotro.cozycozy.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.SplashActivity;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import jp.abidarma.android.ble.beacon.BeaconLocationListener;
import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.abidarma.android.ble.beacon.BeaconRegion;

import org.json.JSONException;
import org.json.JSONObject;

public class BgScanService extends Service {
	private static final String LOG_TAG = "BgScanService";

	static private final String LOG_NAME = LOG_TAG + ".";

	@SuppressWarnings("unused")
	static public class BgScanBinder extends Binder {

	}

	/**
	 * Static, so every instance of the service shares it; onBind and onRebind set it, onUnbind
	 * clears it, and appendNotification reads it to choose between a broadcast and a status-bar
	 * notification.
	 */
	private static boolean mIsAppOnForeground = false;
	private final IBinder mBinder = new BgScanBinder();

	/**
	 * Intent extra keys written by putIntentExtra and read back by getIntentRegionExtra and
	 * parseIntent.
	 */
	static public final String KEY_CMD = "cmd";
	static public final String KEY_UUID = "uuid";
	static public final String KEY_MAJOR = "major";
	static public final String KEY_MINOR = "minor";
	static public final String KEY_BEACON_ID = "beaconid";
	static public final String KEY_NAME = "name";
	static public final String KEY_INVOKE_ON = "invoke_on";

	/**
	 * Values for KEY_CMD; any other value, including the default 0 when the extra is absent, falls
	 * into the empty default branch of parseIntent.
	 */
	static public final int CMD_START_MONITOR = 1;
	static public final int CMD_STOP_MONITOR = 2;
	static public final int CMD_START_RANGE = 3;

	/**
	 * Bit flags for KEY_INVOKE_ON, which may be combined; the range mask 0x3c is exactly
	 * 0x04|0x08|0x10|0x20.
	 */
	static public final int EVENT_ON_ENTER = 0x01;
	static public final int EVENT_ON_EXIT = 0x02;
	static private final int EVENT_MASK_RANGE = 0x3c;
	static public final int EVENT_ON_RANGE_IMM = 0x04;
	static public final int EVENT_ON_RANGE_NEAR = 0x08;
	static public final int EVENT_ON_RANGE_FAR = 0x10;
	static public final int EVENT_ON_RANGE_UNKNOWN = 0x20;

	/**
	 * Equals 0x10000, one past the largest 16-bit value, and serves as the default when the major
	 * or minor extra is absent.
	 */
	static private final int INVALID_MAJOR_MINOR = 0xffff + 1;
	/**
	 * Notification id counter; getNewId pre-increments it, so the first id is 1 and later
	 * notifications do not replace earlier ones.
	 */
	static private int sId = 0;

	static public final String ACTION_INVOKE_BY_BEACON = "jp.abidarma.android.ble.beacon.INVOKE";

	/**
	 * Inverse of getIntentRegionExtra: the UUID goes in as a string and the identifier under
	 * KEY_NAME, so a caller can build a start intent that parseIntent can read.
	 */
	public static void putIntentExtra(Intent intent, BeaconRegion region) {
		intent.putExtra(BgScanService.KEY_UUID, region.getUuid().toString());
		intent.putExtra(BgScanService.KEY_MAJOR, region.getMajor());
		intent.putExtra(BgScanService.KEY_MINOR, region.getMinor());
		intent.putExtra(BgScanService.KEY_NAME, region.getIdentifier());
	}

	/**
	 * Returns null when the region cannot be built: a missing UUID string makes UUID.fromString
	 * throw NullPointerException and a malformed one IllegalArgumentException, both caught as
	 * RuntimeException and logged with major and minor in hex, for example 1 as 0x0001.
	 */
	public static BeaconRegion getIntentRegionExtra(Intent intent) {
		String name = intent.getStringExtra(BgScanService.KEY_NAME);
		String uuidStr = intent.getStringExtra(BgScanService.KEY_UUID);
		int major = intent.getIntExtra(BgScanService.KEY_MAJOR,
				INVALID_MAJOR_MINOR);
		int minor = intent.getIntExtra(BgScanService.KEY_MINOR,
				INVALID_MAJOR_MINOR);

		BeaconRegion region = null;
		try {
			UUID uuid = UUID.fromString(uuidStr);
			region = new BeaconRegion(uuid, major, minor, name);
		} catch (RuntimeException e) {

			Log.e(LOG_TAG, LOG_NAME 
				+ "getIntentRegionExtra - caught " + e, e);

			Log.e(LOG_TAG, LOG_NAME 
				+ "getIntentRegionExtra: " +"name["+name+"]"
				+" uuidStr["+uuidStr+"]"
					+ String.format(" major[0x%04x] minor[0x%04x]", major, minor));
			
			region = null;
		}
		return region;
	}

	/**
	 * Event flags keyed by region identifier; a later start for the same identifier overwrites the
	 * earlier flags.
	 */
	private final HashMap<String, Integer> mInvokeTriggers = new HashMap<String, Integer>();

	private BeaconLocationManager mBeaconLocationManager;
	private BeaconLocationListenerImpl mBeaconLocationListener;
	private NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, LOG_NAME + "onCreate");

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Log.d(LOG_TAG, LOG_NAME + "onBind");

		mIsAppOnForeground = true;

		return this.mBinder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.d(LOG_TAG, LOG_NAME + "onRebind");

		mIsAppOnForeground = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOG_TAG, LOG_NAME + "onUnbind");

		mIsAppOnForeground = false;

		// Returning true makes the system call onRebind, not onBind, on the next bind, so the
		// foreground flag is still set there.
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, 
		final int startId) {
		
		Log.d(LOG_TAG, LOG_NAME + "onStartCommand("+startId+")");

		if (intent != null) {
			parseIntent(intent);
		}

		// Not sticky: if the process is killed, the service is not recreated until a new start
		// intent arrives, so regions stay unwatched until then.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

		Log.d(LOG_TAG, LOG_NAME + "onDestroy");

		disposeManager();
	}

	private void parseIntent(final Intent intent) {

		int cmd = intent.getIntExtra(KEY_CMD, 0);

		BeaconRegion region = getIntentRegionExtra(intent);

		// Defaults to 0 when absent, meaning no event bits are set.
		int invokeOn = intent.getIntExtra(KEY_INVOKE_ON, 0);

		// region extras could not be parsed
		if (region == null) {
			return;
		}

		// Applied to every parsed region before dispatch, including regions passed to stopMonitor.
		region.setNotifyEntryStateOnDisplay(true);

		Log.d(LOG_TAG, LOG_NAME + "parseIntent("
				+ region + ":"+"notifyOnDisplay="
				+ region.getNotifyEntryStateOnDisplay()+")");

		switch (cmd) {
		default:
			break;

		case CMD_START_MONITOR:
			startMonitor(region, invokeOn);
			break;

		case CMD_STOP_MONITOR:
			stopMonitor(region);
			break;

		case CMD_START_RANGE:
			startRange(region, invokeOn);
			break;
		}
	}

	private void startMonitor(final BeaconRegion region, final int invokeTrigger) {

		Log.d(LOG_TAG, LOG_NAME + "startMonitor");

		mInvokeTriggers.put(region.getIdentifier(), invokeTrigger);

		final BeaconLocationManager tracker = setupManager();

		tracker.startMonitoringForRegion(region);

	}

	private void stopMonitor(final BeaconRegion region) {

		Log.d(LOG_TAG, LOG_NAME + "stopMonitor");

		// A stop that arrives before any start still creates a manager and attaches the listener.
		final BeaconLocationManager tracker = setupManager();
		tracker.stopMonitoringForRegion(region);
	}

	private void startRange(final BeaconRegion region, final int invokeTrigger) {

		Log.d(LOG_TAG, LOG_NAME + "startRange");

		mInvokeTriggers.put(region.getIdentifier(), invokeTrigger);

		final BeaconLocationManager tracker = setupManager();
		tracker.startRangingBeaconsInRegion(region);
	}

	/**
	 * Creates the manager at most once per lifetime of the field and attaches the listener only
	 * then; disposeManager clears the field so the next command builds a fresh manager.
	 */
	private BeaconLocationManager setupManager() {
		BeaconLocationManager tracker = mBeaconLocationManager;
		if (tracker == null) {
			tracker = new BeaconLocationManager(this);
			tracker.setListener(getListener());

			mBeaconLocationManager = tracker;
		}

		return tracker;
	}

	private BeaconLocationListenerImpl getListener() {
		if (mBeaconLocationListener == null) {

			mBeaconLocationListener = new BeaconLocationListenerImpl();
		}

		return mBeaconLocationListener;
	}

	private final class BeaconLocationListenerImpl implements
			BeaconLocationListener {

		@Override
		public void notifyStartedMonitoringForRegion(
				final BeaconLocationManager mgr, final BeaconRegion region) {

			Log.d(LOG_TAG, LOG_NAME + "notifyStartedMonitoringForRegion("
					+ region.getIdentifier() + ")");
		}

		@Override
		public void notifyEnterRegion(final BeaconLocationManager mgr,
				final BeaconRegion region) {

			Log.d(LOG_TAG, LOG_NAME + "notifyEnterRegion(" 
				+ region.getUuid() + "," 
				+ region.getMajor() + "," 
				+ region.getMinor() + "," 
				+ region.getIdentifier() + ")");
		}

		@Override
		public void notifyExitRegion(final BeaconLocationManager mgr,
				final BeaconRegion region) {

			Log.d(LOG_TAG, LOG_NAME + "notifyExitRegion("
					+ region.getIdentifier() + ")");

		}

		/**
		 * Only error code -3 is handled, by restarting monitoring for the same region on the
		 * reporting manager; every other error is ignored.
		 */
		@Override
		public void failedMonitoringForRegion(final BeaconLocationManager mgr,
				final BeaconRegion region, final BeaconLocationManager.Error error) {

			// Beacon TimeOut
			if(error.getErrorCode() == -3){
	        	 Log.d(LOG_TAG,"Beacon TimeOut");
	            mgr.startMonitoringForRegion(region);
			}
		}

		@Override
		public void notifyDeterminedStateForRegion(
				final BeaconLocationManager mgr, final BeaconRegion.RegionState state,
				final BeaconRegion region) {

			Log.d(LOG_TAG, LOG_NAME + "notifyDeterminedStateForRegion("
					+ state + "-beacons," + region.getIdentifier() + ")");

			// get beacon information
			if (state == BeaconRegion.RegionState.Inside) {
				String ser = region.getUuid().toString();
				int major = region.getMajor();
				int minor = region.getMinor();

				Log.d(LOG_TAG, "ser=" + ser + " ^^^^^^ major=" + major
						+ " ^^^^^ minor=" + minor);

				BeaconHistoryDAO dao = BeaconDB.getInstance().getBeaconHistoryDAO();

				// delete over beacon interval
				dao.deleteAllBeforeTime(new Date().getTime() - BeaconDB.getInstance().getBeaconInterval());
			
				// A row still present means this beacon was recorded within the interval, so
				// nothing more happens; only a beacon with no row left reaches getBeaconTitle.
				BeaconHistory history = dao.find(ser, major, minor);

				if(history != null){
				}
				else { 
					getBeaconTitle(ser, major, minor);
				}
			}
		}

		@Override
		public void notifyRangeBeaconsInRegion(final BeaconLocationManager mgr,
				final ArrayList<jp.abidarma.android.ble.beacon.Beacon> beacons, final BeaconRegion region) {

		}

		@Override
		public void failedRangingBeaconsInRegion(
				final BeaconLocationManager mgr, final BeaconRegion region,
				final BeaconLocationManager.Error error) {

		}
	}

	/**
	 * Does nothing unless MainActivity.isBeaconSupport() is true; the foreground broadcast carries
	 * neither bId nor msg.
	 */
	private void appendNotification(long bId, final String msg) {

		Log.d(LOG_TAG, "appendNotification");
		{
			if (MainActivity.isBeaconSupport()) {
				if (mIsAppOnForeground) {
					Log.d(LOG_TAG, "Foreground");
					
					Intent intent = new Intent();
					intent.putExtra("orgion", "callByBeacon");  
					intent.setAction("com.ralvotro.cozycozy.BgScanService");
					sendBroadcast(intent);
				}
				else {
					Log.d(LOG_TAG, "Background");

					// The history id rides in both the data URI path and an extra, for example bId
					// 42 gives a path ending in beacon/42; because the data differs per id,
					// FLAG_UPDATE_CURRENT only refreshes a PendingIntent already made for the same
					// id.
					Uri data = Uri.parse("jp.ajg.cozycozy://beacon/"+bId);
					Intent intent = new Intent(this, SplashActivity.class);
					intent.setData(data);
					intent.putExtra("beaconID", bId);
					
					PendingIntent pIntent = PendingIntent.getActivity(this, 0,
							intent, PendingIntent.FLAG_UPDATE_CURRENT);

					Notification notification = new Notification.Builder(this)
							.setContentTitle(getString(R.string.app_name))
							.setContentText(msg)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pIntent).setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_ALL).build();

					// A fresh id per call keeps each beacon alert as its own entry.
					mNotificationManager.notify(getNewId(), notification);
				}
			}
		}
	}

	private synchronized int getNewId() {
		return ++sId;
	}

	private void disposeManager() {
		BeaconLocationManager tracker = mBeaconLocationManager;

		if (tracker != null) {

			Log.d(LOG_TAG, LOG_NAME + "disposeManager()");

			// The listener is detached first so that stopping regions below delivers no callbacks
			// into this service.
			tracker.setListener(null);
			mBeaconLocationListener = null;

			Set<BeaconRegion> rangedRegions;
			rangedRegions = tracker.getRangedRegions();

			// Null entries are skipped but still removed from the set through the iterator.
			if (rangedRegions.size() > 0) {
				Iterator<BeaconRegion> iter = rangedRegions.iterator();
				while (iter.hasNext()) {
					BeaconRegion region = iter.next();
					if (region != null) {
						tracker.stopRangingBeaconsInRegion(region);
					}
					iter.remove();
				}
			}

			Set<BeaconRegion> monitoredRegions;
			monitoredRegions = tracker.getMonitoredRegions();

			if (monitoredRegions.size() > 0) {
				Iterator<BeaconRegion> iter = monitoredRegions.iterator();
				while (iter.hasNext()) {
					BeaconRegion region = iter.next();
					if (region != null) {
						tracker.stopMonitoringForRegion(region);
					}
					iter.remove();
				}
			}

			// Cleared so that setupManager builds a new manager on the next command.
			mBeaconLocationManager = null;
		}
	}

	/**
	 * Sends request B01 with the device UUID and the beacon's UUID string, major and minor.
	 */
	private void getBeaconTitle(final String ser, final int major, final int minor) {
		RequestParams params = new RequestParams();
		params.put("s" , "12800");
		params.put("os" , "Android");
		params.put("id" , new DeviceUuidFactory(getApplicationContext()).getDeviceUuid());
		params.put("ser" , ser);
		params.put("maj" , major);
		params.put("min" , minor);


		Log.d(LOG_TAG, "B01=" + params.toString());

		NetworkAPI api = NetworkAPI.sharedInstance(getApplicationContext());
		// Returns before any history row is written, so the next Inside state for this beacon,
		// while the network status stays true, retries the request.
		if (!api._networkStatus) {
			return;
		}

		// Missing Title or Func raises JSONException and takes the failure path; any other
		// exception is only printed, leaving no row and no notification.
		api.get("B01", params,new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				try {
					Log.d(LOG_TAG, "onApiRequestSuccess json=" + json.toString());

					String title = json.getString("Title");
					int func = json.getInt("Func");
					onGetBeaconTitleFinished(ser, major, minor, title, func);
				}catch (JSONException e) {
					e.printStackTrace();
					onGetBeaconTitleFailed(ser, major, minor);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure() {
				onGetBeaconTitleFailed(ser, major, minor);
			}

		});
	}

	private void onGetBeaconTitleFinished(String ser, int major, int minor, String title, int func) {

		Log.d(LOG_TAG, "onGetBeaconTitleFinished");
		
		// readFlag starts at 0 and receive_at at the current time in milliseconds, which is the
		// value deleteAllBeforeTime later compares against.
		BeaconHistory history = new BeaconHistory();
		history.ser = ser;
		history.maj = major;
		history.min = minor;
		history.title = title;
		history.readFlag = 0;
		history.receive_at = new Date().getTime();
		history.func = func;
		history.url = "";

		BeaconDB db = BeaconDB.getInstance();
		// The id returned by insert becomes bId in the notification's link.
		long id = db.getBeaconHistoryDAO().insert(history);
		
		appendNotification(id, title + "\n");
	}
	
	private void onGetBeaconTitleFailed(String ser, int major, int minor) {

		Log.d(LOG_TAG, "onGetBeaconTitleFailed");
		
		// Stores an empty title and func 0 in place of the server's values.
		BeaconHistory history = new BeaconHistory();
		history.ser = ser;
		history.maj = major;
		history.min = minor;
		history.title = "";
		history.readFlag = 0;
		history.receive_at = new Date().getTime();
		history.func = 0;
		history.url = "";
		
		// The row is kept as on success, so the next Inside state for the same beacon within the
		// interval sends no request again.
		long id = BeaconDB.getInstance().getBeaconHistoryDAO().insert(history);
		// A fixed message replaces the title, which is empty on this path.
		appendNotification(id, "\u3088\u3046\u3053\u305d\uff01\n");
	}
}
