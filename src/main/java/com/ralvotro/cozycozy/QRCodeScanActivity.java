/*
 * Scans one barcode with the camera view and returns its text to the caller. A decoded result
 * finishes the activity with RESULT_OK and the text in the "code" extra, while the close button
 * finishes it with RESULT_CANCELED and no data. The header color and close icon tint come from the
 * application settings. The scanner view is resumed and paused along with the activity.
 */
package com.ralvotro.cozycozy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.Setting;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class QRCodeScanActivity extends Activity {
    private CompoundBarcodeView mBarcodeView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        MMApplication application = (MMApplication) this.getApplication();
        Setting setting = application.setting;
        int headerColor = setting.headerColor;
        int headerTextColor = setting.headerTextColor;

        View header = findViewById(R.id.header);
        header.setBackgroundColor(headerColor);

        ImageView closeButton = (ImageView) findViewById(R.id.closeView);
        closeButton.setColorFilter(headerTextColor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });

        mBarcodeView = (CompoundBarcodeView) findViewById(R.id.barcodeView);
        // decodeSingle delivers only the first decoded result, and that result ends the activity.
        // Candidate result points are ignored.
        mBarcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String data = result.getText();
                Intent intent = new Intent();
                intent.putExtra("code", data);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scanning runs only between onResume and onPause. The view is resumed here and paused in
        // onPause, which stops the camera while the activity is not in the foreground.
        mBarcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }
}
