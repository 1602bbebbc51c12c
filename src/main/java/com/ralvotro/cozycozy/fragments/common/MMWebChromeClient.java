/*
 * Answers a page's permission request by granting every resource asked for when the origin host
 * equals the host of NetworkAPI.root(), and denying it otherwise.
 */
package com.ralvotro.cozycozy.fragments.common;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.ralvotro.cozycozy.network.NetworkAPI;

public class MMWebChromeClient extends WebChromeClient {

	private static final String TAG = MMWebChromeClient.class.getSimpleName();

	@Override
	public void onPermissionRequest(final PermissionRequest request) {

		// Below Android M the request is neither granted nor denied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			Log.d(TAG, "onPermissionRequest");

			// Only the shop's own pages get the resources they ask for.
			if (Uri.parse(NetworkAPI.root()).getHost().equals(request.getOrigin().getHost())) {
				request.grant(request.getResources());
			} else {
				request.deny();
			}
		}
	}
}
