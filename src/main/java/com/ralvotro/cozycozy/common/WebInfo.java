/*
 * Read-only title and URL pair taken from the "ListTitle" and "ListUrl" keys of a JSON object; the
 * constructor throws JSONException if either key is missing.
 */
package com.ralvotro.cozycozy.common;

import org.json.JSONException;
import org.json.JSONObject;

public class WebInfo {
    private static final String TAG = "WebInfo";

    private String mTitle;
    private String mUrl;


    public WebInfo(JSONObject obj) throws JSONException{
        mTitle = obj.getString("ListTitle");
        mUrl = obj.getString("ListUrl");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
