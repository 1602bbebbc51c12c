/*
 * Refreshes the home-screen images as soon as the view is created, then moves to the home screen.
 * After a successful image load, it checks imageReadFlag in the application settings. When the
 * flag is 0, it calls the U09 image-update check, which on Update equal to 1 records two
 * preference flags and sets imageReadFlag to 1. When the flag is already set, it records the
 * home-image flag and goes home directly. If the image load reports failure, nothing further
 * happens and this screen stays.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DesignSetting;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHomeImages extends BaseFragment {

    private static final String TAG = UpdateHomeImages.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No back label is passed, unlike the transfer screens.
        super.setTitle(Constants.HEADER_TITLE, "", null);
        Log.d("check", "UpdateHomeImages : onCreateView");
        View view = inflater.inflate(R.layout.update_home, container, false);

        MainActivity activity = (MainActivity) getActivity();
        activity.selectBottomTab(R.id.buttonHome);

        // The load starts during onCreateView, so it runs every time this view is created.
        updateHomeImages();

        return view;
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    private void updateHomeImages() {

        DesignSetting designSetting = getMMApplication().designSetting;
        // Uses the application's shared DesignSetting, so the loaded images become available to
        // every screen that reads it.
        designSetting.loadImagesFromServer(getActivity().getApplicationContext(), new DesignSetting.ImagesLoadedListener()
        {
            @Override
            public void onImageLoaded(boolean success)
            {
                if (success) {
                    // Example: with imageReadFlag 0 after a fresh install, U09 runs. After a
                    // successful U09 sets it to 1, the next visit takes the else branch and goes
                    // straight home.
                    if (getMMApplication().setting.imageReadFlag == 0) {    //  画像読み込み済みフラグ確認
                        /** 初回起動時のみ画像更新チェックAPIを実行 */
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                               sendU09();
                            }
                        });
                    } else {
                        // This preference records that home images are present, in the same way
                        // that a successful U09 does.
                        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("HomeImageName", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("HomeImageKey", true);
                        editor.apply();
                        // Posting defers the screen change until the image-load callback has
                        // returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).changeScreen(Screen.BottomHome);   /** ホーム画面へ画面遷移*/
                            }
                        });
                    }
                }
            }
        });
    }

    /** 画像更新チェックAPI （ホーム画像） */
    private void sendU09() {
        Log.d(TAG, "sendU09");
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        // The UUID comes from the application context here, not the activity.
        params.put("id", new DeviceUuidFactory(getMMApplication()).getDeviceUuid());

        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        // When offline, it returns without navigating, so the user stays on this screen.
        if (! networkAPI._networkStatus) {
            return;
        }

        networkAPI.get("U09", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    Log.d(TAG, "U09 onApiRequestSuccess json=" + json.toString());
                    // When Update is anything other than 1, neither preference is written and the
                    // flag stays 0, but navigation below still happens.
                    if (json.getInt("Update") == 1) {
                        /** Installedの記録 */
                        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("InstalledName", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("InstalledKey", true);
                        editor.apply();
                        /** HomeImageの記録　*/
                        SharedPreferences pref2 = getActivity().getApplicationContext().getSharedPreferences("HomeImageName", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = pref2.edit();
                        editor2.putBoolean("HomeImageKey", true);
                        editor2.apply();

                        // Only the in-memory setting changes here.
                        getMMApplication().setting.imageReadFlag = 1;   // 画像更新チェックAPI（ホーム画像）　を実行済みにする。
                    }
                } catch (JSONException e) {
                    // After this alert, execution continues: the progress bar is hidden and
                    // navigation may still be posted. The screen can therefore change behind the
                    // dialog.
                    showGetMainImagesErrors();
                }
                ((MainActivity) getActivity()).showProgressBar(false);

                // While beacon watching is active, the screen is not switched away.
                if (! getMMApplication().isBeaconViewing) {  // ビーコン見守り中の画面遷移チェック
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).changeScreen(Screen.BottomHome);   /** ホーム画面へ画面遷移*/
                        }
                    });
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // On request failure, leaving this screen depends on the user pressing the alert's
                // button, which calls mOnClickListener.
                showGetMainImagesErrors();
            }
        }));
    }

    private void showGetMainImagesErrors() {
        new AlertDialog.Builder(getActivity())
                .setTitle("エラーが発生しました")
                .setMessage("メイン画像を取得できませんでした。申し訳ございませんが再度お試しください。")
                .setPositiveButton("確認", mOnClickListener)
                .show();
    }

    /**
     * Dismissing either error alert sends the user to the home screen, so this screen is never
     * left as a dead end.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((MainActivity)getActivity()).changeScreen(Screen.BottomHome);   /** ホーム画面へ画面遷移*/
        }
    };
}
