/*
 * Shows the stored start image while Setting.loadSetting runs, then puts the loaded settings on
 * the application object, keeps the launch target and hands over to MainActivity. A launch with a
 * data URI or a scratch extra is turned into SchemeParams and applied, which
 * MainActivity.openLaunchScreen reads and clears; any other launch keeps nothing, so home opens.
 */
package com.ralvotro.cozycozy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralvotro.cozycozy.common.DesignSetting;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.SchemeParams;
import com.ralvotro.cozycozy.common.SchemeParse;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;

import java.io.File;
import java.util.HashMap;

/**
 * The launcher: shows the start image while the settings load (A19), then opens MainActivity with
 * what it was started with, a scheme link or a scratch notification, kept in SchemeParams.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // If the file is missing, decodeFile returns null and the screen stays blank until the
        // settings load.
        image.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), DesignSetting.StartImageFileName).getPath()));
        setContentView(image);

        Setting.loadSetting(this, new Setting.SettingLoadedListener() {
            @Override
            public void onSettingLoaded(Setting mainSetting, DesignSetting designSetting) {
                MMApplication app = (MMApplication) getApplication();
                app.setting = mainSetting;
                app.designSetting = designSetting;
                // The launch target must be stored before MainActivity starts, since its onCreate
                // reads it right away.
                keepLaunchScreen(app);
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void keepLaunchScreen(MMApplication app) {
        Intent intent = getIntent();
        SchemeParams schemeParams = new SchemeParams(this);
        if (intent.getData() != null) {
            HashMap<String, String> params = SchemeParse.parse(intent.getData(), app.setting, this);
            // A URI that yields no parameters stores nothing, and MainActivity then opens its
            // default screen.
            if (params.isEmpty()) {
                return;
            }
            for (String key : params.keySet()) {
                if (key.equals("screenId")) {
                    // The screenId value must be numeric, or parseInt throws here.
                    schemeParams.setScreenId(Integer.parseInt(params.get(key)));
                } else if (key.equals("id")) {
                    schemeParams.setId(params.get(key));
                } else {
                    schemeParams.setParam(key, params.get(key));
                }
            }
            // The beacon notification gives the id of its history row also as a long extra.
            if (intent.hasExtra("beaconID")) {
                // Set after the loop, so this id replaces any id given in the URI.
                schemeParams.setId(String.valueOf(intent.getLongExtra("beaconID", 0)));
            }
            schemeParams.apply();
        } else if (intent.hasExtra("scratch")) {
            schemeParams.setScreenId(Screen.HomeScratch);
            // The scratch extra names the branch whose scratch screen opens.
            schemeParams.setParam("branchId", intent.getStringExtra("scratch"));
            schemeParams.apply();
        }
    }
}
