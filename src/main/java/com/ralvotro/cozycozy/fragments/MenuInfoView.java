/*
 * Shows one menu item's page in a WebView inflated from the menuinfo layout. onCreate reads the
 * MenuInfo passed under the "menuInfo" argument key. onCreateView then configures the view with
 * the shared client classes and loads that item's menuPage URL. The home tab is marked as selected
 * while this screen shows.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.MenuInfo;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.fragments.common.MMWebChromeClient;
import com.ralvotro.cozycozy.fragments.common.MMWebViewClient;

public class MenuInfoView extends BaseFragment {
	private static final String TAG = "MenuInfoView";

    private ProgressDialog mProgressDialog;
    /**
     * Set only when the arguments carry "menuInfo"; MenuListView puts the tapped row's item there
     * before changing screens.
     */
    private MenuInfo mMenuInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("menuInfo")) {
            mMenuInfo = (MenuInfo) args.getSerializable("menuInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        super.setTitle(6, "", null);
        // The cancelable loading dialog is handed to the shared client together with the activity,
        // rather than kept only in this fragment.
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);
        View view = inflater.inflate(R.layout.menuinfo, container, false);
        final WebView webView = (WebView)view.findViewById(R.id.web_view);
        webView.setWebViewClient(new MMWebViewClient(mProgressDialog, (MainActivity)getActivity()));
        webView.setWebChromeClient(new MMWebChromeClient());
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);
        // The mixed content setting exists only from Lollipop on; NEVER_ALLOW keeps plain http
        // resources from loading inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.loadUrl(mMenuInfo.menuPage);

        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
        return view;
	}

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
