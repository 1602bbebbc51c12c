/*
 * Application object shared by all screens. It holds cross-screen state in public fields, such as
 * the device UUID, Setting and DesignSetting, and details of the push that opened the app.
 * onCreate opens the beacon database, computes the UUID, and installs a push handler. When the
 * user opens a notification carrying an ID, the handler stores its ID, BranchID and Page in the
 * push fields and sets calledByPush before continuing the default open. A push that arrives while
 * this app's package is in the foreground is not passed to the default handling. A talk push
 * instead triggers the registered TalkReceive. onTerminate releases the beacon database.
 */
package com.ralvotro.cozycozy.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.ralvotro.cozycozy.beacon.BeaconDB;
import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MMApplication extends MultiDexApplication {
	// 共有データ

	public JSONObject shopHPList = null;

	public int shopHPListSelectedIndex = -1;

	public boolean mLocationGranted;

	public boolean returnFromPush = false;
	public boolean calledByPush = false;
	public String pushId = "";
	public String pushBranchID = "";
	/**
	 * Stays -1 when a push has no Page extra or a non-numeric one.
	 */
	public int pushPage = -1;
	public Setting setting = new Setting();
	public DesignSetting designSetting = new DesignSetting();
	public String uuid;
	public boolean memberRegistration;
	public boolean beaconReceived;

	public boolean isBeaconViewing;

	private static final String TAG = MMApplication.class.getSimpleName();

	/**
	 * The screen to notify about talk pushes that arrive while the app is in the foreground. It is
	 * null when no screen is registered.
	 */
	private TalkReceive mTalkReceive;

	@Override
	public void onCreate() {
		super.onCreate();
		BeaconDB.init(getApplicationContext());
		// UUID設定
		uuid = new DeviceUuidFactory(this).getDeviceUuid().toString();
        mTalkReceive = null;
        memberRegistration = false;

        GrowthPush.getInstance().setReceiveHandler(new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
            @Override
            public void onOpen(Context context, Intent intent) {
                Log.d(TAG,"onOpen by Growth push");

                GrowthPush.getInstance().trackEvent("Launch via push notification");
                String pushId = intent.getExtras().getString("ID");
                // A notification without an ID gets only the default open behaviour, and the push
                // fields keep their earlier values.
                if( pushId == null ) {
                    super.onOpen(context, intent);
                    return;
                }
                // pushIdが有ればそのページへ遷移必要
                Log.d(TAG,"open from push, id=" + pushId);
                // Qualified with the outer instance because the local pushId shadows the field.
                MMApplication.this.pushId = pushId;
                pushBranchID = intent.getExtras().getString("BranchID");
                if( pushBranchID != null ) {
                    Log.d(TAG, "open from push, pushBranchID=" + pushBranchID);
                } else {
                    // A missing BranchID is stored as "" rather than null.
                    pushBranchID = "";
                }
                String strPage = intent.getExtras().getString("Page");
                if( strPage != null ) {
                    Log.d(TAG, "open from push, pushPage=" + strPage);
                    try {
                        // For example, a Page of "11" becomes 11, which is SVID_TALK's value as an
                        // int.
                        pushPage = Integer.parseInt(strPage);
                    } catch( NumberFormatException ignored ) {
                        pushPage = -1;
                    }
                } else {
                    pushPage = -1;
                }

                // Set only on this path, that is, after an ID was found and the other fields were
                // filled.
                calledByPush = true;

                super.onOpen(context, intent);
            }
        }) {
        	@Override
			public void onReceive(Context context, Intent intent) {
        		Log.d(TAG, "onReceive Growth push for checking");
			    // Default handling applies only when this package is not among the foreground
			    // packages.
			    if( ! isRunning(context) ) {
			        Log.d(TAG, "onReceive Growth push checked");
        			super.onReceive(context,intent);
        		} else {
			        String strPage = intent.getExtras().getString("Page");
                    Log.d(TAG,"onReceive Growth push Page:"+strPage);
        			// The push is delivered to the registered talk screen only when its Page
        			// exactly equals SVID_TALK. A foreground push with any other Page, or with no
        			// receiver registered, is dropped.
        			if( mTalkReceive != null && strPage != null && strPage.equals(Constants.SVID_TALK)) {
                        Log.d(TAG, "onReceive Growth push talk reload");
        				mTalkReceive.onTalkReceive();
				}
				}
			}
		});

	}

	@Override
	public void onTerminate() {
		BeaconDB.release();
		super.onTerminate();
	}

	/**
	 * Checks whether this app's package is in the foreground. On API 20 and above it collects the
	 * packages of processes marked IMPORTANCE_FOREGROUND. Below that, it reads the package of the
	 * top activity in the most recent task.
	 */
	private boolean isRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String[] packageNames = new String[1];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // API20以上はフォアグラウンドのプロセス一覧から判定
            Set<String> nameSet = new HashSet<>();
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    nameSet.addAll(Arrays.asList(process.pkgList));
                }
            }
            packageNames = nameSet.toArray(new String[nameSet.size()]);
        } else {
            // API20未満
            packageNames[0] = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        }

        if( packageNames != null && packageNames.length > 0 ) {
            for( String packageName : packageNames ) {
                Log.d(TAG,"context.getPackageName()="+context.getPackageName()+" ||||| packageName="+packageName);
                if (context.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only one receiver is held at a time; passing null stops talk reloads.
     */
    public void setTalkReceive(TalkReceive receive) {
        mTalkReceive = receive;
    }
}
