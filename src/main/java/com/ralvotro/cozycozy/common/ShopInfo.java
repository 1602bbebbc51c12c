package com.ralvotro.cozycozy.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お店の情報を格納する構造体
 *
 */
public class ShopInfo implements Serializable {

	/** シリアライズ用 */
	private static final long serialVersionUID = 0;

	/** カテゴリID */
	public String categoryId;
	/** カテゴリ名 */
	public String category;
	//店舗ID
	public String shopId;
	//店舗名
	public String shop;
	//住所
	public String address;
	//緯度
	public String latitude;
	//経度
	public String longitude;
	//サムネイル画像のURL
	public String thumbUrl;
	//お気に入り登録フラグ
	public int favorite;
	//お気に入りボタン
	public int favoriteButtonFlag;
	//MAPボタン
	public int mapButtonFlag;
	//店舗ページURL
	public String shopPage;

	/** コンストラクタ */
	public ShopInfo() {
	}

	/**
	 * コンストラクタ
	 * @param category カテゴリ名
	 * @param categoryId カテゴリID
	 * @param json JSONデータ
	 * @throws JSONException JSONの解析時などに発生する例外
	 */
	public ShopInfo(String category, String categoryId, JSONObject json) throws JSONException {
		// Category name and ID come from the caller, not from the JSON.
		this.category = category;
		this.categoryId = categoryId;

		// Every key is required. A missing key throws JSONException from the constructor, so no
		// half-built ShopInfo is returned.
		shopId = json.getString("ShopId");
		shop = json.getString("Shop");
		address = json.getString("Address");
		// Latitude and longitude are kept as the raw strings. They are not parsed here.
		latitude = json.getString("Latitude");
		longitude = json.getString("Longitude");
		thumbUrl = json.getString("ThumbImage");
		favorite = json.getInt("FavoriteFlag");
		favoriteButtonFlag = json.getInt("FavoriteButtonFlag");
		mapButtonFlag = json.getInt("MapButtonFlag");
		shopPage = json.getString("ShopPage");
	}
}
