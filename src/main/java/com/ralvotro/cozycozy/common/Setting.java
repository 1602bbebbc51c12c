/*
 * Fetches the app's public configuration from the server and hands the results to callers through
 * the two listener interfaces. checkSetting asks the "A35" endpoint for a short status: update
 * flag, popup coupon, information read state and unread talk count. loadSetting asks the "A19"
 * endpoint for the full set. It fills a new Setting and DesignSetting, passes the beacon interval
 * to BeaconDB and stores three colors in shared preferences. Both methods skip the request when
 * the shared NetworkAPI reports no network. Parse errors are printed and swallowed, so listeners
 * get whatever was read before the error, and a failed request calls no listener.
 */
package com.ralvotro.cozycozy.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvotro.cozycozy.beacon.BeaconDB;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公開設定に関する情報を管理するクラス
 *
 */
public class Setting {
	private static String TAG = "Setting";
	//サーバーから読み込まれたかのフラグ
	private boolean isLoaded = false;

	//キャンペーンコード
	public String code;
	//会員証ボタンフラグ
	public int barcodeFlag;
	//お店一覧の取得件数
	public int shopListCount;
	//お知らせボタンに表示するタイトル
	public String informationTitle;
	//お知らせの開封状況
	public int informationRead;
	//画像の開封状況
	public int imageReadFlag;
	//トーク未読数
	public int talkUnreadCount;
	//クーポンのポップアップ対象クーポンID(表示しない場合は、0)
	public int popupCouponId;
	//ユーザ会員登録ボタン表示　1…表示、0…表示しない
	public int registFlag;
	//ブランチフラグ
	public int branchFlag;
	//レビューフラグ
	public int reviewflag;
	//ビーコンインターバル時間（分）
	public int beaconInterval;
	//会員情報の編集による変更有無　変更=true
	public boolean memberEdited;
	//お気に入り表示名
	public String favoriteShopTitle;
	//ロゴ画像のURL
	public String logoUrl;
	//ヘッダーカラー
	public int headerColor;
	//ヘッダーテキストカラー
	public int headerTextColor;
	//ボタンカラー
	public int buttonColor;
	//ボタンテキストカラー
	public int buttonTextColor;
	//テキストカラー
	public int textColor;
	//アイコンカラー
	public int iconColor;
	//トップ画面WebView表示フラグ
	public int topWebViewFlag;
	//トップ画面WebViewURL
	public String topWebViewURL;
	//周辺のお店マップボタン
	public int nearShopMap;
	//お店リスト表示方法
	public int shopListDisplayMethod;
	//WebView戻るボタン表示フラグ
	public int browserButtonFlag;
	//単位表示フラグ
	public String unitFlag;
	//単位表示名称
	public String unitName;
	//アップデートフラグ
	public int updateFlag;
	//アプリストアのURL
	public String storeUrl;

	/**
	 * 設定をチェックする
	 * @param context コンテキスト
	 */
	public static void checkSetting(final Context context, final SettingCheckListener listener) {
		// Both requests send the same fixed "s" and "os" values plus the device UUID from
		// DeviceUuidFactory; loadSetting also sends "ver".
		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
		params.put("id", uuidFactory.getDeviceUuid());

		Log.d(TAG, "checkSetting params=" + params.toString());
		
		NetworkAPI api = NetworkAPI.sharedInstance(context);
		// When the shared instance's network flag is false the method returns before any request,
		// so the listener is never called.
		if (api._networkStatus == false) return;
		
		api.get("A35", params, new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// Each value starts at 0. getInt throws on a missing or non-numeric key, so that
				// key and every key read after it stay 0, while earlier keys keep their parsed
				// values.
				int updateFlag = 0;
				int popupCouponId = 0;
				int informationRead = 0;
				int talkUnreadCount = 0;
				try {
					Log.d(TAG, "A35 onApiRequestSuccess json=" + json.toString());
					// 設定値の読み込み
					updateFlag = json.getInt("TopUpdateFlag");
					popupCouponId = json.getInt("PopupCouponId");
					informationRead = json.getInt("InformationRead");
					talkUnreadCount = json.getInt("TalkUnreadCount");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 呼び出し元に返す
				if (listener != null) {
					// Reached after a parse error too, so callers get zeros instead of no
					// callback; onFailure below calls no listener.
					listener.onSettingChecked(updateFlag, popupCouponId, informationRead, talkUnreadCount);
				}
			}

			@Override
			public void onFailure() {
			}
		});
	}


	/**
	 * 設定値を取得する
	 * @param context コンテキスト
	 */
	public static void loadSetting(final Context context, final SettingLoadedListener listener) {
		
		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(context);
		params.put("id", uuidFactory.getDeviceUuid());
		params.put("ver", "1.9");
		
		Log.d(TAG, "loadSetting params=" + params.toString());
		
		NetworkAPI api = NetworkAPI.sharedInstance(context);
		// As in checkSetting, when there is no network no request is made and no callback follows.
		if (api._networkStatus == false) return;
		
		api.get("A19", params, new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject json) {
				// A new Setting and DesignSetting are built for each response; fields never
				// reached keep Java defaults (0, null, false).
				Setting setting = new Setting();
				DesignSetting designSetting = new DesignSetting();
				
				
				try{
					Log.d(TAG, "A19 onApiRequestSuccess json=" + json.toString());
					// Reads run in order. The first missing or mistyped key throws and skips every
					// later assignment, the color preferences and designSetting.setup, yet the
					// partly filled objects still go to the listener.
					setting.code           = json.getString("Code");
					setting.barcodeFlag    = json.getInt("BarcodeFlag");
					setting.shopListCount  = json.getInt("ShopListCount");
					setting.informationTitle = json.getString("InformationTitle");
					setting.informationRead  = json.getInt("InformationRead");
					setting.talkUnreadCount  = json.getInt("TalkUnreadCount");
					// PopupCouponId, BranchFlag and FavoriteShopTitle are optional. A missing
					// BranchFlag keeps 0 from the new object, and the other two fall back to 0 and
					// a fixed default title.
					if (json.has("PopupCouponId")) {
						setting.popupCouponId    = json.getInt("PopupCouponId");
					} else {
						setting.popupCouponId = 0;
					}
					setting.registFlag       = json.getInt("RegistFlag");
					if (json.has("BranchFlag")) {
						setting.branchFlag       = json.getInt("BranchFlag");
					}

					setting.reviewflag       = json.getInt("ReviewFlag");
					setting.beaconInterval   = json.getInt("BeaconInterval");
					// 分をミリ秒に変換して設定
					BeaconDB.getInstance().setBeaconInterval(setting.beaconInterval * 60 * 1000);
					setting.imageReadFlag    = json.getInt("ImageReadFlag");
					setting.memberEdited     = false;
					if (json.has("FavoriteShopTitle")) {
						setting.favoriteShopTitle = json.getString("FavoriteShopTitle");
					} else {
						setting.favoriteShopTitle = "お気に入り";
					}
					setting.logoUrl = json.getString("LogoImage");
					//カラーは文字列が「#RRGGBB」のため、INTで保存するため変換する
					setting.headerColor = Setting.parseHex(json.getString("HeaderColor"));
					setting.headerTextColor = Setting.parseHex(json.getString("HeaderTextColor"));
					setting.buttonColor = Setting.parseHex(json.getString("ButtonColor"));
					setting.buttonTextColor = Setting.parseHex(json.getString("ButtonTextColor"));
					setting.textColor = Setting.parseHex(json.getString("TextColor"));
					setting.iconColor = Setting.parseHex(json.getString("IconColor"));
					setting.topWebViewFlag = json.getInt("TopWebViewFlag");
					setting.topWebViewURL = json.getString("TopWebViewURL");
					setting.nearShopMap = json.getInt("NearShopMap");
					setting.shopListDisplayMethod = json.getInt("ShopListDisplayMethod");
					// The numeric UnitFlag is kept as text, so 1 becomes "1".
					setting.unitFlag = json.getInt("UnitFlag") + "";
					setting.unitName = json.getString("UnitName");
					setting.updateFlag = json.getInt("UpdateFlag");
					setting.storeUrl = json.getString("StoreURL");
					setting.browserButtonFlag = json.getInt("BrowserButtonFlag");
					
					// color値をSharedPrefarenceに保存
					SharedPreferences prefs = context.getSharedPreferences("CustomColor", android.content.Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("HeaderColorKey", setting.headerColor);
					editor.putInt("ButtonColorKey", setting.buttonColor);
					editor.putInt("TextColorKey", setting.textColor);
					editor.apply();
					
					// デザイン設定値の読み込み
					designSetting.setup(json);
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//終わったことを通知するのみなので読み込み成功可否にかかわらずメインActivity
				//に処理を返す。
				if (listener != null) {
					listener.onSettingLoaded(setting, designSetting);
				}
			}
			@Override
			public void onFailure() {
			}
		});
	}
	
	/**
	 * 「#RRGGBB」形式の色文字列をInt型に変換する
	 * 変換できない場合は黒を返す
	 * @param colorString 色文字列
	 * @return Integer値
	 */
	private static int parseHex(String colorString) {
		// Starts as opaque black (alpha ff, RGB 0), which is also the result when parsing fails.
		int color = 0xff000000;
		
		try {
			// Drops the first character and adds the hex RGB below the alpha byte, so "#336699"
			// gives 0x336699 and the result is 0xff336699. A null or empty string, non-hex text,
			// or a hex part above 7fffffff throws and leaves black.
			color = color + Integer.parseInt(colorString.substring(1), 16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return color;
	}

	/**
	 * Activityへの通知用コールバック
	 *
	 */
	public interface SettingLoadedListener {

		/**
		 * 設定値読み込み後の呼び出し
		 * @param mainSetting メインの設定値
		 * @param designSetting デザイン用設定値
		 */
		public void onSettingLoaded(Setting mainSetting, DesignSetting designSetting);
	}
	

	/**
	 * 
	 *　設定チェック後のコールバッククラス
	 */
	public interface SettingCheckListener {

		/**
		 * 設定チェック後の呼び出し
		 * @param updateFlag アップデートフラグ
		 * @param popupCouponId ポップアップ対象クーポンID
		 * @param informationRead お知らせの開封状況
		 * @param talkUnreadCount トーク未読数
		 */
		public void onSettingChecked(int updateFlag, int popupCouponId, int informationRead, int talkUnreadCount);
	}

}
