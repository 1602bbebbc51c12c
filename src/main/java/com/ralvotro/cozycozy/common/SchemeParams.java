/*
 * Keeps the screen ID, the ID and the parameters that a launch link asked for, and stores them in
 * the private preferences file SchemeParams so that a later instance can read them. The
 * constructor loads the from-scheme flag and a Gson JSON copy of Data. The setters change only the
 * in-memory Data, and nothing is written until apply(), which also raises the flag. clear() lowers
 * the flag and stores an empty string, so the next instance starts with a fresh Data.
 */
package com.ralvotro.cozycozy.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * スキーマ起動用の保持パラメーター
 */
public class SchemeParams {

    private final String PrefName = "SchemeParams";
    private final String KeyFromScheme = "FromScheme";
    private final String KeyParams = "Params";

    /**
     * Kept so that apply() and clear() can reopen the same preferences file after construction.
     */
    private Context mContext;

    private boolean mFromScheme;
    private Data mData;

    public SchemeParams(Context context) {

        this.mContext = context;
        final Gson gson = new Gson();
        final SharedPreferences preferences = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

        this.mFromScheme = preferences.getBoolean(KeyFromScheme, false);
        final String json = preferences.getString(KeyParams, null);

        if (json == null) {
            this.mData = new Data();
        }
        else {
            this.mData = gson.fromJson(json, Data.class);
            // Gson returns null for an empty string, which is what clear() stores, so this
            // fallback gives an empty Data instead of a null one.
            if (this.mData == null) {
                this.mData = new Data();
            }
        }
    }

    public void setScreenId(int screenId) {
        this.mData.setScreenId(screenId);
    }

    public void setId(String id) {
        this.mData.setId(id);
    }

    /**
     * Sets the flag to true even if no setter was called. SharedPreferences.apply() writes in the
     * background, while this instance's values are current at once.
     */
    public void apply() {
        mFromScheme = true;

        final Gson gson = new Gson();
        final SharedPreferences preferences = mContext.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(KeyFromScheme, mFromScheme);
        preferencesEditor.putString(KeyParams, gson.toJson(mData));
        preferencesEditor.apply();
    }

    public void clear() {
        mFromScheme = false;
        final SharedPreferences preferences = mContext.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(KeyFromScheme, mFromScheme);
        preferencesEditor.putString(KeyParams, "");
        preferencesEditor.apply();
    }

    public boolean isFromScheme() {
        return mFromScheme;
    }

    public int getScreenId() {
        return this.mData.getScreenId();
    }

    public String getId() {
        return this.mData.getId();
    }

    public boolean containsParam(String paramName) {
        return this.mData.getParams().containsKey(paramName);
    }

    public void setParam(String paramName, String param) {
        this.mData.getParams().put(paramName, param);
    }

    public String getParam(String paramName) {
        if (this.mData.getParams().containsKey(paramName)) {
            return this.mData.getParams().get(paramName);
        }
        return null;
    }

    /**
     * Returns the live map, so changes made through it are saved by the next apply().
     */
    public HashMap<String, String> getParams() {
        return this.mData.getParams();
    }

    /**
     * Gson serialises these fields under their own names, so renaming one makes JSON stored
     * earlier load that field at its default.
     */
    public static class Data {
        private int mScreenId;
        private String mId;
        private String mUrl;
        private HashMap<String, String> mParams = new HashMap<>();

        public int getScreenId() {
            return mScreenId;
        }

        public void setScreenId(int screenId) {
            this.mScreenId = screenId;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            this.mId = id;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setUrl(String url) {
            this.mUrl = url;
        }

        public HashMap<String, String> getParams() {
            return mParams;
        }

        public void setParams(HashMap<String, String> params) {
            this.mParams = params;
        }
    }
}
