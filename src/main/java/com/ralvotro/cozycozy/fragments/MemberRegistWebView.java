/*
 * Runs the member registration flow in a WebView built in code, starting from a page whose query
 * carries the app's setting code. The inner client keeps http and https navigation inside the
 * WebView, sends the previously followed URL as a Referer, and hands other schemes to an external
 * activity. It also closes the loading dialog when the first page finishes. When the finish page
 * loads, checkFinish reloads the settings and then either switches to the home screen or restarts
 * the flow. onCreateView and onDestroyView pair the soft input mode change with the WebView setup
 * and teardown.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DesignSetting;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class MemberRegistWebView extends BaseFragment {
    private static final String TAG = "MemberRegistWebView";
    /**
     * Set when the finish page is seen, so repeated onPageFinished calls for it start only one
     * settings reload; it is cleared in onCreateView and again when registration has to restart.
     */
    private boolean mFinished;

    public String title     = null;
    private WebView     mWebView;
    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setHeaderColor(getMMApplication().setting.headerColor);
    }

    @Override
    public void onDetach() {
        super.hideOpenWith();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(Constants.HEADER_TITLE_IMAGE, "", null);

        // The dialog is indeterminate and cancelable. The client closes it when the first page
        // finishes, and onDestroyView dismisses it if it is still showing.
        pd = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);

        mWebView = new WebView(getActivity());
        mWebView.setWebViewClient(new MMWebViewClient(pd));
        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDatabaseEnabled(true);

        // Cookies are accepted so the registration pages' cookies persist across navigations
        // within this WebView.
        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().setAcceptCookie(true);

        String url = "https://www.ajg.jp/app/AppRegistStart.php?c=" + getMMApplication().setting.code;
        mWebView.loadUrl(url);

        // Resize mode keeps form fields above the keyboard while this screen shows; onDestroyView
        // puts pan mode back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mFinished = false;

        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The WebView is destroyed and the field nulled here; the settings callback in checkFinish
        // tests this field for null to tell that the screen is gone.
        mWebView.destroy();
        mWebView = null;
        if (pd != null) pd.dismiss();
        pd = null;

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    class MMWebViewClient extends WebViewClient {
        private ProgressDialog mProgressDialog;
        /**
         * The last URL this client loaded itself; it stays null until the first link is followed,
         * so that first load goes out without a Referer.
         */
        private String prevUrl;

        public MMWebViewClient(ProgressDialog progressDialog){
            mProgressDialog = progressDialog;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "UrlLoading:"+url);
            // Web links are reloaded in the same view. For example, after following A and then B,
            // loading B sends Referer A. Returning true stops the WebView's own load, so the page
            // is not requested twice.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if(null!=prevUrl){
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Referer", prevUrl);
                    view.loadUrl(url, map);
                } else {
                    view.loadUrl(url);
                }
                prevUrl = url;
                return true;
            }

            // Any non-web scheme is passed to the shared helper as a VIEW intent, and returning
            // true keeps the WebView from trying to load it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            com.ralvotro.cozycozy.fragments.common.MMWebViewClient.startActivity(getActivity(), intent);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is closed on the first finished page only, and the field is nulled so
            // later pages skip this step.
            if(null!=mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            Log.d(TAG, "onPageFinished Url:"+url);
            // Only an exact match on the finish URL triggers the reload; the same page with a
            // query string or fragment would not match.
            if(url.equals("https://www.ajg.jp/app/AppRegistFinish.php") && !mFinished){
                mFinished = true;
                checkFinish();
            }
        }
    }

    private void checkFinish() {
        Setting.loadSetting(getActivity(), new Setting.SettingLoadedListener() {
            @Override
            public void onSettingLoaded(Setting setting, DesignSetting designSetting) {
                // The screen has been left; its view and activity are gone.
                if (mWebView == null) return;
                getMMApplication().setting = setting;
                getMMApplication().designSetting = designSetting;

                // A registFlag of 0 clears memberRegistration and moves to the bottom home screen.
                // Any other value clears mFinished and reloads the start page with the newly
                // loaded code, so the finish page can trigger the check again.
                if(getMMApplication().setting.registFlag == 0) {
                    getMMApplication().memberRegistration = false;
                    ((MainActivity) getActivity()).changeScreen(Screen.BottomHome);
                } else {
                    mFinished = false;
                    String url = "https://www.ajg.jp/app/AppRegistStart.php?c=" + getMMApplication().setting.code;
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
