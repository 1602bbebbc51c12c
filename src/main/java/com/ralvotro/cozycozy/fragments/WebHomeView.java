/*
 * Hosts the home screen's embedded browser: it configures a WebView that loads the configured top
 * URL, links the activity's header back and forward buttons to its history, and shows or hides the
 * side drawer according to the design setting. The nested WebViewClient routes links. App-scheme
 * URLs become in-app screen changes, http(s) pages stay in the view, and other schemes go to
 * external activities. The client also retints the back and forward buttons on each page start and
 * finish. Separately, updateAccessUnit calls the U02 API and, when the reply grants a nonzero
 * amount, shows a dialog of gained and total units whose OK button moves to the point or stamp
 * screen.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.SchemeParse;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MMButton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHomeView extends BaseFragment {
	private static final String TAG = "WebHomeView";

	/**
	 * Created in setupWebView and nulled in onDestroyView; the navigation methods check it for
	 * null because they can be called after the view is gone.
	 */
	private WebView mWebView;
	/**
	 * Kept so onDestroyView can call remove() on it, which makes any later page callback skip
	 * button tinting.
	 */
	private HomeWebViewClient mHomeWebViewClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		super.setMainWebTitle(Constants.HEADER_TITLE_IMAGE, "", null);

		View view = inflater.inflate(R.layout.web_home, container, false);

		int headerTextColor = getMMApplication().setting.headerTextColor;
		// The WebView is set up first, then both header buttons are tinted with the header color;
		// the client's page callbacks retint them to gray whenever there is no history in that
		// direction.
		setupWebView(view);
        ((MainActivity)getActivity()).getWebBack().setColorFilter(headerTextColor);
        ((MainActivity)getActivity()).getWebNext().setColorFilter(headerTextColor);

        setupSideMenu();

		((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);

		((MainActivity)getActivity()).checkSetting();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the WebView's own pause state in step with the fragment's lifecycle.
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}
	
	private void setupSideMenu() {
		MainActivity mainActivity = (MainActivity)getActivity();
		// With the side-menu design the drawer is shown, enabled and filled; otherwise it is
		// hidden and locked.
		if (getMMApplication().designSetting.isSideMenu()) {
			mainActivity.setDrawerMenuVisible(View.VISIBLE);
			mainActivity.setDrawerMenuEnabled(true);
			mainActivity.setupSideMenuContents();
		} else {
			mainActivity.setDrawerMenuVisible(View.INVISIBLE);
			mainActivity.setDrawerMenuEnabled(false);
		}
	}

	public void onSettingLoaded() {
		// Uses the current unitFlag from settings, so the request's tp parameter and the dialog
		// layout both follow the same loaded value.
		this.updateAccessUnit(this.getMMApplication().setting.unitFlag);
	}

	/**
	 * Sends the U02 request with the device UUID and unit type, then reports the grant in a
	 * dialog. Any exception while building the parameters, or a false network status, ends the
	 * call without a request. Server failures reach an empty onFailure, so nothing is shown.
	 */
	public void updateAccessUnit(final String appAccessUnitType) {
		Log.d(TAG,"updateAccessUnit="+appAccessUnitType);

		RequestParams params = new RequestParams();
		try {
			params.put("s", "12800");
			params.put("os", "Android");
			DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getActivity().getApplicationContext());
			params.put("id", deviceUuidFactory.getDeviceUuid());
			params.put("tp", appAccessUnitType);
		} catch (Exception e) {
			return;
		}

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if(api._networkStatus == false) return;

		api.get("U02", params, this.createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

			@Override
			public void onJsonObject(JSONObject json) {

				try{
					Log.d(TAG, "updateAccessUnit onSuccess(int statusCode, Header[] headers, JSONObject json)");
				    // unitFlag "1" selects the point layout and any other value selects the stamp
				    // layout; the OK button later uses the same test, so the layout and the target
				    // screen agree.
				    int loginViewId = getMMApplication().setting.unitFlag.equals("1") ? R.layout.loginview_point : R.layout.loginview_stamp;
				    View loginView;
				
				    try {
				    	loginView = View.inflate(getActivity(), loginViewId, null);
				    	String unitName = getMMApplication().setting.unitName;
						TextView loinViewGetLbl = (TextView) loginView.findViewById(R.id.loinViewGetLbl);
						loinViewGetLbl.setText(unitName+"ゲット");
						TextView loginViewOwnLbl1 = (TextView) loginView.findViewById(R.id.loginViewOwnLbl1);
						loginViewOwnLbl1.setText("所持"+unitName);
				    } catch (Exception e) {
				    	return;
				    }

			        try{
			        	View login_header = loginView.findViewById(R.id.login_header);
			        	if (login_header != null) {
			        		login_header.setBackgroundColor(getMMApplication().setting.headerColor);
			        	}

						if(json.has("StampSheet"))
							json.getInt("StampSheet"); 
						// GetUnit and TotalUnit are required: if either is missing, getInt throws
						// a JSONException, which is caught below, and no dialog appears.
						int getUnit = json.getInt("GetUnit"); 
						int totalUnit = json.getInt("TotalUnit"); 

						Log.d(TAG,"getUnit="+getUnit);
						Log.d(TAG,"totalUnit="+totalUnit);

						// A GetUnit of 0 shows nothing; GetUnit 5 with TotalUnit 120 shows a
						// dialog reading 5 gained and 120 owned.
						if(getUnit == 0) return;

						TextView loginViewGet = (TextView) loginView
								.findViewById(R.id.loginViewGet);
						loginViewGet.setText(String.valueOf(getUnit));
						TextView loginViewOwn = (TextView) loginView
								.findViewById(R.id.loginViewOwn);
						loginViewOwn.setText(String.valueOf(totalUnit));

						int textColor      = getMMApplication().setting.textColor;
						int headerTextColor = getMMApplication().setting.headerTextColor;
			    		ImageView loginIcon = (ImageView) loginView.findViewById(R.id.login_icon);
			    		loginIcon.setColorFilter(headerTextColor);
			    		TextView textView = (TextView) loginView.findViewById(R.id.titleText);
			    		textView.setTextColor(headerTextColor);
						loginViewGet.setTextColor(textColor);

						// The same Dialog is handed to both button listeners so either button can
						// dismiss it.
						Dialog dialog = new Dialog(getActivity(), R.style.dialog);

						MMButton loginViewCloseBtn = (MMButton) loginView.findViewById(R.id.loginViewCloseBtn);
						loginViewCloseBtn.setOnClickListener(new OnLoginViewCloseButtonClickListener(dialog));
						loginViewCloseBtn.setBackgroundColor(getMMApplication().setting.buttonColor);
						loginViewCloseBtn.setTextColor(getMMApplication().setting.buttonTextColor);

						MMButton loginViewOkBtn = (MMButton) loginView.findViewById(R.id.loginViewOkBtn);
						loginViewOkBtn.setOnClickListener(new OnLoginViewOkButtonClickListener(dialog));
						loginViewOkBtn.setBackgroundColor(getMMApplication().setting.buttonColor);
						loginViewOkBtn.setTextColor(getMMApplication().setting.buttonTextColor);

						dialog.setContentView(loginView);
						dialog.show();

					} catch (JSONException e) {
						e.printStackTrace();
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new ApiResponseHandler.OnFailureListener() {

			@Override
			public void onFailure() {
			}
		}));
	}

	/**
	 * Only dismisses the dialog and stays on the home screen.
	 */
	private class OnLoginViewCloseButtonClickListener implements
			View.OnClickListener {

		private Dialog _parent;

		public OnLoginViewCloseButtonClickListener(Dialog parent) {
			_parent = parent;
		}

		@Override
		public void onClick(View v) {
			_parent.dismiss();
		}
	}

	private class OnLoginViewOkButtonClickListener implements
			View.OnClickListener {

		private Dialog _parent;

		public OnLoginViewOkButtonClickListener(Dialog parent) {
			_parent = parent;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the screen change; the target is HomePoint when
			// unitFlag is "1" and HomeStamp otherwise.
			_parent.dismiss();

			Bundle bundle = new Bundle();
			if(getMMApplication().setting.unitFlag.equals("1")){
				bundle.putInt("screenId", Screen.HomePoint);
			} 
			else {
				bundle.putInt("screenId", Screen.HomeStamp);
			}
			((MainActivity)getActivity()).changeScreen(bundle);
		}
	}

	@Override
	public void onDestroyView() {
		// The client's parent is cleared first so that setNaviButtonColor returns early for any
		// page callback during or after teardown; the WebView is then destroyed and nulled, which
		// turns onWebBack, onWebNext and onOpenBrowser into no-ops.
		if (mHomeWebViewClient != null) {
			mHomeWebViewClient.remove();
			mHomeWebViewClient = null;
		}
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		Log.d(TAG , "onDestroyView");
		((MainActivity)getActivity()).setDrawerMenuVisible(View.INVISIBLE);
		((MainActivity)getActivity()).setDrawerMenuEnabled(false);
		super.onDestroyView();
	}

	/**
	 * Does nothing when the view is gone or there is no forward history; the button tint updates
	 * through the client's page callbacks.
	 */
	public void onWebNext() {
		if (mWebView != null) {
			if (mWebView.canGoForward())
				mWebView.goForward();
		}
	}

	public void onWebBack() {
		if (mWebView != null) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		}
	}

	/**
	 * Asks for confirmation before handing the current page to an external app; the URL is read
	 * from the WebView only when the positive button is pressed.
	 */
	public void onOpenBrowser() {
		if (mWebView != null) {
            new AlertDialog.Builder(getActivity())
            .setMessage("ブラウザで開きますか？")
            .setPositiveButton("ブラウザで開く",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse(mWebView.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            })
            .setNegativeButton("キャンセル", null)
            .show();
        }
	}

	private void setupWebView(View view) {
		int headerTextColor = getMMApplication().setting.headerTextColor;
		mHomeWebViewClient = new HomeWebViewClient(this, headerTextColor);
		mWebView = (WebView) view.findViewById(R.id.webView);
		mWebView.setWebViewClient(mHomeWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccess(true);

		// With caching off, every load fetches the page from the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setDatabaseEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and later, http resources inside https pages are blocked; older platforms
			// keep the WebView default.
			mWebView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// Sets up cookie syncing and accepts cookies so that pages can keep session cookies
		// between loads.
		CookieSyncManager.createInstance(getActivity());
		CookieManager.getInstance().setAcceptCookie(true);

		String topWebViewURL = this.getMMApplication().setting
		.topWebViewURL;

		mWebView.loadUrl(topWebViewURL);
	}
	/**
	 * Holds the fragment reference and the header color; mParent being null is the signal, set by
	 * remove(), that stops button tinting.
	 */
	class HomeWebViewClient extends WebViewClient {
		private WebHomeView mParent;
		/**
		 * The header color is copied as an int at construction, so later changes to the setting do
		 * not reach this client.
		 */
		private int mColor;
		public HomeWebViewClient(WebHomeView parent, int color) {
			super();
			mParent = parent;
			mColor = color;
		}

		public void remove(){
			mParent = null;
		}

		/**
		 * Returning true means the URL is handled here. App-scheme URLs are parsed by SchemeParse:
		 * the screenId key becomes an int and every other key goes into the bundle. If a screenId
		 * is found, the screen change is posted to a Handler so it runs after this callback
		 * returns; if not, false lets the WebView load the URL itself. http and https load in this
		 * same view, and any other scheme opens as a browsable ACTION_VIEW. When no app can take
		 * it, a warning is logged and true is still returned.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("jp.ajg.cozycozy://")) {
				Uri uri = Uri.parse(url);

				int screenId = Screen.None;
				Bundle bundle = new Bundle();

				HashMap<String, String> urlParamList = SchemeParse.parse(uri, getMMApplication().setting, getActivity().getApplicationContext());

				for (String key : urlParamList.keySet()) {
					String value = urlParamList.get(key);
					switch(key) {
					case "screenId":
						screenId = Integer.parseInt(value);
						break;
					default:
						bundle.putString(key, value);
						break;
					}
				}

				final int sid = screenId;
				if(sid != Screen.None){
					Handler hdl = new Handler();
					hdl.post(new Runnable(){
						@Override
						public void run() {
							((MainActivity)getActivity()).changeScreen(sid, bundle);
						};
					});
				} else {
					return false;
				}
			} else if (url.startsWith("http:") || url.startsWith("https:")) {
			    view.loadUrl(url);
			     return true;
			} else {						
				// Clearing the component and selector makes the intent resolve only by action,
				// category and data, not toward a preset target.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity for " + intent.getScheme());
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			setNaviButtonColor();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setNaviButtonColor();
		}

		/**
		 * A button gets the header color when its direction is navigable and gray otherwise; on
		 * the first page both are gray, and after one link the back button turns to the header
		 * color.
		 */
		private void setNaviButtonColor() {
			if(mParent == null) return;
			int gray = getResources().getColor(R.color.text_gray);

			MainActivity mainActivity = (MainActivity)getActivity();

			ImageView next = mainActivity.getWebNext();
			if (next != null) {
				if (mWebView.canGoForward()) {
					next.setColorFilter(mColor);
				} else {
					next.setColorFilter(gray);
				}
			}

			ImageView back = mainActivity.getWebBack();
			if (back != null) {
				if (mWebView.canGoBack()) {
					back.setColorFilter(mColor);
				} else {
					back.setColorFilter(gray);
				}
			}
		}
	}

    public boolean isPushBackStack() {
        return true;
    }
    
}
