/*
 * Hosts a WebView that loads the URL passed in the fragment arguments, with an optional title, and
 * turns PDF links into a request to an online viewer. The WebChromeClient opens an image chooser
 * that offers both the gallery and the camera. The pending ValueCallback is held in
 * mFilePathCallback until onActivityResult routes the result to onCamera or onCameraCancel, which
 * hand it back to the page and clear it. Camera output URIs are inserted into MediaStore, and the
 * whole list is mirrored into shared preferences.
 */
package com.ralvotro.cozycozy.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.fragments.common.MMWebChromeClient;
import com.ralvotro.cozycozy.fragments.common.MMWebViewClient;

import java.util.ArrayList;

public class MMWebView extends BaseFragment {

	private static final String TAG = "MMWebView";

	/**
	 * This request code ties the chooser launched in onShowFileChooser to onActivityResult.
	 */
	static final int INPUT_FILE_REQUEST_CODE = 20000;

	private WebView mWebView;
	private String mUrl;
	
	//ProgressDialogの宣言
	private ProgressDialog mProgressDialog;
	public String mTitle = null;

	/**
	 * The pending file-chooser callback from the page. It is non-null only between
	 * onShowFileChooser and the activity result.
	 */
	protected ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * The string form of the MediaStore URI the camera was told to write to. It is used as the
	 * result when the camera returns no data.
	 */
	protected String mCameraPhotoPath;
	private SharedPreferences.Editor editor;
	/**
	 * Holds every camera output URI created during this fragment's life. The list only grows, and
	 * the whole list is rewritten to preferences each time.
	 */
	private ArrayList<Uri> UriList = new ArrayList<Uri>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments are optional. When mTitle is absent, onCreateView uses the untitled
		// header.
		Bundle args = this.getArguments();
		if (args != null) {
			if ((args.containsKey("url")) ) {
				mUrl = args.getString("url");
				
				Log.d(TAG, "MMWebView onCreate url="+mUrl);
			}
			if (args.containsKey("mTitle")) {
				mTitle = args.getString("mTitle");;
			}
		}
	}

	public void onDetach()
	{
		super.hideOpenWith();
		super.onDetach();
	}

	public void reload()
	{
		// Clears the cache first so the reload fetches from the network. Does nothing when no
		// WebView exists, that is, before onCreateView or after onDestroyView.
		if(mWebView!=null) {
			mWebView.clearCache(true);
			mWebView.reload();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(mTitle==null) {
			super.setTitle(5, "", null);
		}
		else {
			super.setTitle(6, mTitle, null);
		}

		//通信中を表示
		mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...",true,true, null);

		//WebViewを生成してURLを設定する
		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new MMWebViewClient(mProgressDialog, (MainActivity)getActivity()));
		// MMWebChromeClient grants a permission to the shop's own pages only.
		mWebView.setWebChromeClient(new MMWebChromeClient() {

			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
											 WebChromeClient.FileChooserParams fileChooserParams) {
				Log.d(TAG, "onShowFileChooser");

				Activity activity = getActivity();

				// On Marshmallow and later, storage and camera permissions must both be granted at
				// runtime. If either is missing, this requests both and returns false, so this
				// attempt opens no chooser.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
								PackageManager.PERMISSION_GRANTED ||
								ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
										PackageManager.PERMISSION_GRANTED)) {
					ActivityCompat.requestPermissions(
							activity, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.CAMERA},
							10046);
					return false;
				}

				// Double check that we don't have any existing callbacks
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;
				mCameraPhotoPath = null;

				SharedPreferences pref = activity.getSharedPreferences("MyINI", Activity.MODE_PRIVATE);
				editor = pref.edit();

				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera output target is only prepared when some app can handle image
				// capture.
				if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

						String path = Environment.getExternalStorageDirectory() + "/dummy.jpg";
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, path);
						values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

						activity.getContentResolver();
						Uri saveUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

						// Preferences end up with keys uri0 to uriN-1 plus count=N. For example,
						// the third camera-capable chooser writes uri0, uri1 and uri2 with
						// count=3.
						UriList.add(saveUri);
						for (int i = 0; i < UriList.size(); i++)
						{
							editor.putString("uri"+i,UriList.get(i).toString());
						}
						editor.putInt("count", UriList.size());
						editor.apply();

						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
						mCameraPhotoPath = saveUri.toString();

				}

				Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");

				// The content picker is the chooser's main intent, and the camera intent is added
				// as an extra initial choice.
				Intent[] intentArray = new Intent[]{takePictureIntent};

				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, "選択");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

				startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

				return true;
			}

		});

		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		//JS有効化 さらにLocalStorage有効化をおこなう
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDomStorageEnabled(true);


		mWebView.getSettings().setBuiltInZoomControls(true);

		//ファイルアクセスを許可
		mWebView.getSettings().setAllowFileAccess(true);

		//キャッシュしない
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);;

		//*** Database
		mWebView.getSettings().setDatabaseEnabled(true);

		mWebView.getSettings().setSaveFormData(true);
		mWebView.getSettings().setSavePassword(true);
		// From Lollipop on, pages may not load plain-HTTP subresources into an HTTPS page.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		//***** cookie
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookManager = CookieManager.getInstance();
		cookManager.setAcceptCookie(true);

		// WebView cannot render PDF files itself, so a .pdf URL is passed as a query parameter to
		// an online document viewer.
		if (mUrl.endsWith(".pdf")) {
			StringBuilder sb = new StringBuilder();
			sb.append("http://docs.google.com/viewer?url=");
			sb.append(mUrl);
			mUrl = sb.toString();
		}
		mWebView.loadUrl(mUrl);

		Log.d(TAG, "Loading......URL=" + mUrl);

		// 仮想キーボード表示時にHeader/Footerが隠れないようにする。
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return mWebView;
	}

	protected WebView getWebView()
	{
		return mWebView;
	}

	public void onResume() {
	    super.onResume();
	    mWebView.onResume();
	}

	public void onPause() {
	    super.onPause();
	    mWebView.onPause();
	}

	public void onDestroyView() 
	{
		// The dialog is dismissed and the WebView destroyed along with the view. mWebView is set
		// to null so that reload then does nothing.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		mProgressDialog = null;
		if(mWebView != null)
		{
			mWebView.destroy();
			mWebView = null;
		}

		// pan the window instead of resizing it when the soft keyboard is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		super.onDestroyView();
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// バックスタックに詰みたい場合には true
	public boolean isPushBackStack()
	{
		Bundle args = this.getArguments();
		// The fragment goes on the back stack unless the caller put isback=false in the arguments.
		return args.getBoolean("isback", true);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the chooser's request code is handled, and any other result is ignored.
		if (requestCode == INPUT_FILE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				onCamera(data);
			} else {
				onCameraCancel();
			}
		}
	}

	////////////////////////////////////////////////////////
	// Camera
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)

	public void onCamera(Intent intent) {
		// A gallery pick returns its URI in the intent data. A camera capture given EXTRA_OUTPUT
		// may return no data, in which case mCameraPhotoPath is used. If neither is present,
		// results stays null and the page sees a cancel.
		Uri[] results = null;
		// カメラからの戻りは妥協してUri返す
		if(intent == null) {
			if (mCameraPhotoPath != null) {
				results = new Uri[]{Uri.parse(mCameraPhotoPath)};
			}
		}
		else {
			String dataString = intent.getDataString();
			if (dataString != null) {
				results = new Uri[]{Uri.parse(dataString)};
			} else {
				if (mCameraPhotoPath != null) {
					results = new Uri[]{Uri.parse(mCameraPhotoPath)};
				}
			}
		}
		mFilePathCallback.onReceiveValue(results);
		// Cleared so that the next onShowFileChooser does not complete this callback a second
		// time.
		mFilePathCallback = null;
		return;
	}

	public void onCameraCancel() {
		// A null value tells the page that the selection was cancelled.
		mFilePathCallback.onReceiveValue(null);
		mFilePathCallback = null;
	}

}
