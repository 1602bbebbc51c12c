/*
 * Builds server URLs from short request codes and sends API requests through one shared HTTP
 * client. Callers get the object from sharedInstance, which rechecks connectivity on every call,
 * and then call get or post with a code such as "A02". That code is turned into a script name by
 * urlTable and prefixed with root() plus "app/". The static helpers use the same table with other
 * path prefixes to build page URLs without the client. The single instance and its _networkStatus
 * flag are shared by all callers.
 */
package com.ralvotro.cozycozy.network;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Hashtable;

/*
 * ネットワーク接続関連クラス
 */
public class NetworkAPI {
	/* URLの参照テーブル */
	private static Hashtable<String, String> urlTable = initURLTable();
	/**
	 * Fills the code-to-script table once, when the class is initialised. Keys are the codes
	 * passed to get, post and the URL helpers, and values are file names joined onto a path
	 * prefix. A code must be a key here, because the lookup result goes straight into the URL
	 * string. Two keys may share a script, as "etc" and "web02" do.
	 */
	private static Hashtable<String, String> initURLTable() {
		Hashtable<String, String> urlTbl = new Hashtable<String, String>();
		urlTbl.put("A01", "APICustomerInfo.php");
		urlTbl.put("A02", "APINews.php");
		urlTbl.put("A03", "APIShopCategory.php");
		urlTbl.put("A04", "APIShopList.php");
		urlTbl.put("A05", "APICoupon.php");
		urlTbl.put("A06", "APIMainImage.php");
		urlTbl.put("A07", "APICustomerEnqFlag.php");
		urlTbl.put("A08", "APIRegulation.php");
		urlTbl.put("A09", "APIExchangeCheck.php");
		urlTbl.put("A10", "APIExchangeBranchList.php");
		urlTbl.put("A11", "APIExchangeItemList.php");
		urlTbl.put("A12", "APIPush.php");
		urlTbl.put("A13", "APIGetTransferCode.php");
		urlTbl.put("A14", "APIHP.php");
		urlTbl.put("A15", "APIUnit.php");
		urlTbl.put("A17", "APIExpiryList.php");
		urlTbl.put("A18", "APITerminalList.php");
		urlTbl.put("A19", "APISetting.php");
		urlTbl.put("A20", "APIEnqList.php");
		urlTbl.put("A21", "APIBranchList.php");
		urlTbl.put("A22", "APIMemberCard.php");
		urlTbl.put("A23", "APIPhotoCategory.php");
		urlTbl.put("A24", "APIPhotoList.php");
		urlTbl.put("A25", "APIScratch.php");
		urlTbl.put("A26", "APIScratchHistory.php");
		urlTbl.put("A27", "APIInfoTabMenu.php");
		urlTbl.put("A28", "APIVarietyCoupon.php");
		urlTbl.put("A29", "APIInformation.php");
		urlTbl.put("A30", "APIMenuCategory.php");
		urlTbl.put("A31", "APIMenuList.php");
		urlTbl.put("A32", "APIPrivacyPolicy.php");
		urlTbl.put("A33", "APIMainImage2.php");
		urlTbl.put("A34", "APIShopLatLonList.php");
		urlTbl.put("A35", "APITopUpdate.php");
		urlTbl.put("A36", "APIMemberCard2.php");
		urlTbl.put("A37", "APIInfoTabMenu2.php");
		urlTbl.put("A38", "APIShopCategory2.php");
		urlTbl.put("A39", "APIShopList2.php");
		urlTbl.put("A40", "APIMenuCategory2.php");
		urlTbl.put("A41", "APIMenuList2.php");
		urlTbl.put("A43", "APIFirebaseiOS.php");
		/* Enquete関連 */
		urlTbl.put("Enquete", "AppEnqOriginalInput.php");
		urlTbl.put("Voice", "AppVoiceInput.php");
		urlTbl.put("U01", "APINewsReadUpdate.php");
		urlTbl.put("U02", "APIAccessUnitUpdate.php");
		urlTbl.put("U03", "APICustomerUpdate.php");
		urlTbl.put("U04", "APIExchangeUpdate.php");
		urlTbl.put("U05", "APITransferUpdate.php");
		urlTbl.put("U06", "APIFavoriteShopUpdate.php");
		urlTbl.put("U07", "APIScratchUpdate.php");
		urlTbl.put("U08", "APIScratchUse.php");
		urlTbl.put("U09", "APITopImageReadUpdate.php");

		urlTbl.put("U10", "APIVarietyCouponUse.php");
		urlTbl.put("U11", "APIVarietyCouponPopupUpdate.php");
		urlTbl.put("U12", "APIShopAccess.php");

		urlTbl.put("B01", "APIBeaconTitle.php");
		urlTbl.put("BW01", "Beacon.php");
		urlTbl.put("etc", "CustomerExchangeInput.php");
		urlTbl.put("web01", "CustomerHP.php");
		urlTbl.put("web02", "CustomerExchangeInput.php");
		urlTbl.put("web03", "AppCouponUse.php");
		urlTbl.put("contact", "CustomerAppContactInput.php");
		urlTbl.put("pushInfo", "AppPush.php");
		urlTbl.put("barcode", "Barcode.php");
		return urlTbl;		
	}
	
	/* クライアント通信管理 */
	private static AsyncHttpURLConnectionClient client = new AsyncHttpURLConnectionClient();

	/**
	 * Created lazily by sharedInstance on its first call and never replaced afterwards.
	 */
	private static NetworkAPI _sharedInstance = null;
	/**
	 * Holds the result of the last connectivity check. It starts true so that the first failed
	 * check shows the alert, and it is public so callers can read it after sharedInstance.
	 */
	public boolean _networkStatus = true;

	/* コンストラクタ */
	private NetworkAPI() {
		/* 親クラスのコンストラクタ処理 */
		super();
	}

	/**
	 * The check runs on every call. The given context also builds the alert dialog when the
	 * network is down, so it must be able to host a dialog.
	 */
	public static NetworkAPI sharedInstance(Context context) {
		if (_sharedInstance == null) {
			_sharedInstance = new NetworkAPI();
		}
		_sharedInstance.checkNetworkStatus(context);
		
		return _sharedInstance;
	}
	
	public void get(String urlString, RequestParams params,
			ApiResponseHandler responseHandler) {
		// Resolves the code to a full "app/" URL and passes the request to the shared client,
		// handing responseHandler on unchanged.
		client.get(getAbsoluteUrl(urlString), params, responseHandler);
	}
	
	public void post(String urlString, RequestParams params,
			ApiResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(urlString), params, responseHandler);
	}

	/**
	 * Sets _networkStatus from the active network and returns it. The alert appears only on a
	 * change from connected to not connected. With the flag true, a failed check alerts and sets
	 * it false. Later failed checks find it false and stay silent until a successful check sets it
	 * true again.
	 */
	private boolean checkNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
				_networkStatus = true;
				return true;
			}
		}
		if (_networkStatus) {
			showAlert(context, "ネットエラー", "ネットワーク接続が出来ません。", "確認");
		}
		_networkStatus = false;
		return false;
	}
	
	/** Server root ending in "/": the system property cozycozy.server, else the service host. */
	public static String root() {
		return System.getProperty("cozycozy.server", "https://www.service-host.example/");
	}

	private String getAbsoluteUrl(String relativeUrl){
		// For example, "A02" gives root() + "app/APINews.php". The result is logged at debug
		// level.
		String url = root() + "app/" + urlTable.get(relativeUrl);
		Log.d("NetWorkAPI", url);
		return url;
	}
	
	private void showAlert(Context context, String title, String msg, String btnTitle) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(btnTitle, null);

		alertDialog.show();
		return;
	}

	public static String getWebUrl(String relativeUrl) {
		// Uses the "customer/sv/" prefix, so "web01" gives root() + "customer/sv/CustomerHP.php".
		String url = root() + "customer/sv/" + urlTable.get(relativeUrl);
		Log.d("NetWorkAPI", url);
		return url;

	}

	public static String getRootUrl(String relativeUrl) {
		// Adds no path prefix, so "barcode" gives root() + "Barcode.php".
		String url = root() + urlTable.get(relativeUrl);
		Log.d("NetWorkAPI", url);
		return url;

	}

	public static String getCustomerUrl(String relativeUrl) {
		String url = root() + "customer/" + urlTable.get(relativeUrl);
		Log.d("NetWorkAPI", url);
		return url;

	}

	public static String getAppWebUrl(String relativeUrl) {
		// Builds the same "app/" URL as getAbsoluteUrl, but statically, for callers without the
		// instance.
		String url = root() + "app/" + urlTable.get(relativeUrl);
		Log.d("NetWorkAPI", url);
		return url;

	}
}
