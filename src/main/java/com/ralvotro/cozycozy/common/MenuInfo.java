/*
 * Builds one menu item from a menu JSON object plus the category it belongs to. It is Serializable
 * so that it can be passed in a Bundle or Intent extra. The MenuId, MenuName, Guide, ThumbImage,
 * thumbnail size and MenuPage keys are required, and a missing key throws JSONException to the
 * caller.
 */
package com.ralvotro.cozycozy.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuInfo implements Serializable {
    private final static long serialVersionUID = 0;
    public String menuName;
    public String menuId;
    public String image;
    public int imageWidth;
    public int imageHeight;
    public String price;
    public String category;
    public String categoryId;
    public String menuPage;
    public String guide;
    public String thumbUrl;
    public int thumbWidth;
    public int thumbHeight;

    public MenuInfo(String mCategory, String mCategoryId, JSONObject jsonObject) throws JSONException {
        category = mCategory;
        categoryId = mCategoryId;
        menuId = jsonObject.getString("MenuId");
        menuName = jsonObject.getString("MenuName");
        guide = jsonObject.getString("Guide");
        try {
			// The price must be an integer string. Any failure, including a missing key, leaves
			// price as "".
			int p = Integer.parseInt(jsonObject.getString("Price"));
			// Adds grouping separators and pads to at least three characters, then appends the yen
			// sign. For example, 1500 becomes "1,500円" and 5 becomes "  5円".
			price = String.format("%1$,3d", p) + "円";
		} catch (Exception ignored) {
			price = "";
		}
        thumbUrl = jsonObject.getString("ThumbImage");
        thumbWidth = jsonObject.getInt("ThumbImageWidth");
        thumbHeight = jsonObject.getInt("ThumbImageHeight");
        menuPage = jsonObject.getString("MenuPage");
    }
}
