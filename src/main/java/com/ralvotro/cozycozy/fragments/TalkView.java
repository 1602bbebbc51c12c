/*
 * Hosts a web page in a fragment, lets the user save an image from it, and reloads the page when
 * the application reports a talk update. While the fragment is resumed it registers itself with
 * the application as the talk receiver, and it unregisters on pause, so reload callbacks only
 * reach a visible page. A long press on an image opens a popup whose button carries the image URL.
 * The button's listener stores that URL in mSaveUrl and, once write-storage permission is
 * available, hands it to a background download task.
 */
package com.ralvotro.cozycozy.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.TalkReceive;
import com.ralvotro.cozycozy.view.common.ImageGetAndSaveTask;

public class TalkView extends MMWebView implements TalkReceive {
    private static final String TAG = TalkView.class.getSimpleName();
    private String mSaveUrl;

    /**
     * Registering here and clearing in onPause pairs the two calls, so the application never holds
     * a paused fragment as its receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMMApplication().setTalkReceive(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getMMApplication().setTalkReceive(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        WebView webView = getWebView();
        if (webView != null) {
            webView.setOnLongClickListener(mOnLongClickListener);
            // The mixed-content setting exists only from API 21. It stops an HTTPS page from
            // loading HTTP subresources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        }

        // The cast assumes the hosting activity is a MainActivity; highlighting the Home tab keeps
        // the bottom bar in step with this screen.
        MainActivity activity = (MainActivity) getActivity();
        activity.selectBottomTab(R.id.buttonHome);

        return view;
    }

    /**
     * Image hits return false, leaving the long press unconsumed so the WebView's default handling
     * still runs after the popup opens. Every other hit returns true, which consumes the press and
     * suppresses that default.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            WebView rootWebView = (WebView) view;
            WebView.HitTestResult result = rootWebView.getHitTestResult();
            int type = result.getType();
            switch (type) {
                case WebView.HitTestResult.IMAGE_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                    String url = result.getExtra();
                        showPopupMenu(view, url);
                        return false;
                    }
            }
            return true;
        }
    };

    /**
     * Travels as the save button's tag, so the one shared click listener knows which popup to
     * dismiss and which URL to save.
     */
    private static class PopupHolder
    {
        PopupWindow popup;
        String url;
    }

    private void showPopupMenu(View v, String url)
    {
        Activity parent = getActivity();
        LayoutInflater inflater = parent.getLayoutInflater();
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.popup_imagesave, null);
        PopupWindow popup = new PopupWindow(parent);
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(rootView);
        popup.setOutsideTouchable(true);
        // With a null background, the popup relies on the inflated layout for all of its drawing.
        popup.setBackgroundDrawable(null);
        popup.showAtLocation(v, Gravity.CENTER, 0, 0);

        PopupHolder holder = new PopupHolder();
        holder.url = url;
        holder.popup = popup;
        View imageSaveBtn = rootView.findViewById(R.id.textButton);
        // The holder is attached only to this popup's button, so each popup carries its own URL.
        imageSaveBtn.setTag(holder);
        imageSaveBtn.setOnClickListener(mGetAndSaveClickListener);
    }

    private View.OnClickListener mGetAndSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resetting first means a click on a button whose tag was already cleared leaves
            // mSaveUrl null. saveImage then does nothing for that click.
            mSaveUrl = null;
            PopupHolder holder = (PopupHolder)view.getTag();
            if (holder != null) {
                mSaveUrl = holder.url;
                holder.popup.dismiss();
                // Clearing the tag makes a repeated tap on the same button a no-op for saving.
                view.setTag(null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // On API 23 and later without the permission, no save happens in this call.
                // Because mSaveUrl stays set, a later saveImage call saves the same URL.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10020);
            }
            else {
                saveImage();
            }
        }
    };

    /**
     * Shows a progress toast and starts the download only when a URL is pending.
     */
    public void saveImage()
    {
        if (mSaveUrl != null) {
            Toast.makeText(getActivity(), "画像を保存しています...", Toast.LENGTH_LONG).show();
            imageGetAndSave(mSaveUrl);
        }
    }

    private void imageGetAndSave(String url) {
        ImageGetAndSaveTask task = new ImageGetAndSaveTask(getActivity());
        task.execute(url);
    }

    @Override
    public void onTalkReceive()
    {
        Log.d(TAG, "Talk reload onTalkReceive");
        // The callback may arrive off the main thread, and a WebView reload has to run on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Talk reload runOnUiThread");
                reload();
            }
        });
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
