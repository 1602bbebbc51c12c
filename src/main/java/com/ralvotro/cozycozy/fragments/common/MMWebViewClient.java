/*
 * Takes over each link the WebView follows and decides where it goes. Store links and intent: URIs
 * go to other apps, http and https load in the same WebView with a Referer header, app-scheme
 * links switch screens in MainActivity, and anything else goes to an external app. It also
 * dismisses the loading dialog when the first page finishes.
 */
package com.ralvotro.cozycozy.fragments.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.common.SchemeParse;
import com.ralvotro.cozycozy.common.Screen;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class MMWebViewClient extends WebViewClient {

	private ProgressDialog mProgressDialog;
	private MainActivity mMainActivity;
	/**
	 * URL of the last http or https link loaded through this client, sent as the Referer on the
	 * next one.
	 */
	private String prevUrl;

	public MMWebViewClient(ProgressDialog progressDialog, MainActivity mainActivity) {
		mProgressDialog = progressDialog;
		mMainActivity = mainActivity;
	}

	/**
	 * Always returns true, so WebView never loads a link by itself; pages load only through the
	 * loadUrl calls below.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		if (url.startsWith("https://play.google.com/store/apps/details?id=")) {
			String appPackageName = url.substring(46);
			if (appPackageName.length() > 0) {
				Uri uri = Uri.parse("market://details?id=" + appPackageName);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(mMainActivity, intent);
			}
			return true;
		}
		else if (url.startsWith("market:")) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(mMainActivity, intent);
			return true;
		}
		else if (url.startsWith("intent:")) {
			Intent intent = null;
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException ignored) {

			}
			// An intent: URI that cannot be parsed is dropped and the link consumed.
			if (intent == null) {
				return true;
			}
			// A page may open only what a browser may: no named component or selector.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);

			// Only launch when an activity can handle the intent
			PackageManager packageManager = mMainActivity.getPackageManager();
			// MATCH_DEFAULT_ONLY limits the check to activities that accept implicit intents,
			// which is what startActivity needs.
			ResolveInfo info = packageManager.resolveActivity(
					intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (info != null) {
				mMainActivity.startActivity(intent);
			}
			else {
				Toast.makeText(mMainActivity, "\u30a2\u30d7\u30ea\u3092\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u3066\u304f\u3060\u3055\u3044", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		else if (url.startsWith("http:") || url.startsWith("https:")) {
			// send the previous page as Referer header
			if (prevUrl != null) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Referer", prevUrl);
				view.loadUrl(url,extraHeaders);
			}
			else {
				view.loadUrl(url);
			}
			// Updated after loading, so the next link sends this URL as its Referer, and the first
			// link sends none.
			prevUrl = url;

			return true;
		}
		else if (url.startsWith("jp.ajg.cozycozy://")) {
			int screenId = Screen.None;
			Bundle args = new Bundle();
			// Every parameter except screenId goes into args as a string; screenId is parsed as an
			// int.
			HashMap<String, String> paramMap = SchemeParse.parse(Uri.parse(url), mMainActivity.getMMApplication().setting, mMainActivity.getApplicationContext());
			for (String key : paramMap.keySet()) {
				String value = paramMap.get(key);
				switch (key) {
					case "screenId":
						screenId = Integer.parseInt(value);
						break;
					default:
						args.putString(key, value);
				}
			}
			// Without a screenId the link falls through to the external-app intent below.
			if (screenId != Screen.None) {
				mMainActivity.changeScreen(screenId, args);
				return true;
			}
		}

		// Other schemes are handed to external apps
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(mMainActivity, intent);

		return true;
	}

	/** Starts the app that handles the intent, or asks for one to be installed when none does. */
	public static void startActivity(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "\u30a2\u30d7\u30ea\u3092\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u3066\u304f\u3060\u3055\u3044", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {

		// Nulled after dismissing, so only the first finished page closes the dialog and later
		// pages skip it.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
