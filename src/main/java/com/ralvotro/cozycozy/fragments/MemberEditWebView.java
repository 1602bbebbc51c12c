/*
 * Shows the member-information edit form for the current shop code in a WebView and watches for
 * its completion page. An inner WebViewClient loads every http or https link itself, adding the
 * previous link as the Referer, and hands other schemes to an external app. When the completion
 * page finishes loading, it sets the memberEdited flag in settings and switches to the account
 * screen, at most once per client.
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
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 会員情報変更画面
 */
public class MemberEditWebView extends BaseFragment
{

    private static final String TAG = "MemberEditWebView";

    private WebView mWebView;
    private String mUrl;

    //ProgressDialogの宣言
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Setting setting = getMMApplication().setting;
        // The form URL is fixed except for the shop code query parameter.
        mUrl = "https://app.example/app/AppCustomerInput.php?c="+setting.code;
    }

    public void onDetach()
    {
        super.hideOpenWith();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.setTitle(5, "", null);

        //通信中を表示
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...",true,true, null);

        //WebViewを生成してURLを設定する
        mWebView = new WebView(getActivity());
        // This uses the inner client below, not the shared class of the same name. It dismisses
        // the dialog when the first page finishes.
        mWebView.setWebViewClient(new MMWebViewClient(mProgressDialog));
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);;
        //*** Database
        mWebView.getSettings().setDatabaseEnabled(true);


        //***** cookie
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookManager = CookieManager.getInstance();
        cookManager.setAcceptCookie(true);
        mWebView.loadUrl(mUrl);

        // 仮想キーボード表示時にHeader/Footerが隠れないようにする。
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Mainアクティビティ側のボタン選択処理
        MainActivity owner = ((MainActivity)getActivity());
        owner.selectBottomTab(R.id.buttonAccount);

        return mWebView;
    }


    public void onDestroyView()
    {
        super.onDestroyView();

        // Assumes onCreateView has run. The dialog is also dismissed here in case no page ever
        // finished loading.
        mWebView.destroy();
        mWebView = null;
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mProgressDialog = null;

        // pan the window instead of resizing it when the soft keyboard is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    // バックスタックに詰みたい場合には true
    public boolean isPushBackStack() {
        return true;
    }


    ////////////////////////////////////////////////////////
    // WebViewClient

    class MMWebViewClient extends WebViewClient
    {
        private ProgressDialog mProgressDialog;
        /**
         * Set once the completion page has been handled, so later finishes of that page do not
         * switch screens again.
         */
        private boolean finished;
        /**
         * The last URL this client loaded. The initial loadUrl does not pass through this client,
         * so the first link followed sends no Referer.
         */
        private String prevUrl;

        public MMWebViewClient(ProgressDialog progressDialog ) {
            mProgressDialog = progressDialog;
            finished = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "UrlLoading:" + url);

            // Non-web schemes go to another app through the shared client's helper. Returning true
            // stops the WebView from loading them itself.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                com.ralvotro.cozycozy.fragments.common.MMWebViewClient.startActivity(getActivity(), intent);
                return true;
            }
            // Web links are loaded here by hand so a Referer can be attached: after following A,
            // following B sends Referer A. Returning true tells the WebView this load was handled.
            if(prevUrl !=null){
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", prevUrl);
                view.loadUrl(url,extraHeaders);
            }
            else{ view.loadUrl(url);}
            prevUrl = url;
            return true;
        }

        public void onPageFinished(WebView view, String url)
        {
            // Only the first page to finish dismisses the dialog, after which this field is null.
            if(mProgressDialog!=null && mProgressDialog.isShowing())
            {
                mProgressDialog .dismiss();
                mProgressDialog  = null;
            }
            String FINISH_URL = "https://app.example/app/AppCustomerFinish.php";
            // The match is exact, so the completion URL with an added query string or fragment
            // does not trigger it.
            if(url.equals(FINISH_URL) && finished == false)
            {
                finished = true;
                // 会員情報を更新したフラグを立てる
                getMMApplication().setting.memberEdited = true;

                changeScreen(Screen.BottomAccount);
            }

        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
}
