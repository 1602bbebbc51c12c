/*
 * Keeps, for each branch ID, the time of the next scratch and a text, in two maps that share their
 * keys. Gson turns the whole object, both maps included, into JSON stored under ScratchListKey in
 * the private preferences file ScratchList. loadFromPreference() reads that JSON back, or returns
 * an empty list when nothing is stored, and saveToPreference() writes a copy of a list.
 */
package com.ralvotro.cozycozy.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * スクラッチ時間管理
 */
public class ScratchTimeList {

    // Jsonにして保存する

    private HashMap<String, Long> mTimeMap = new HashMap<>();
    /**
     * put() and remove() change both maps together, which keeps their key sets equal.
     */
    private HashMap<String, String> mTextMap = new HashMap<>();

    public ScratchTimeList() {
    }

    /**
     * 時間のセット
     *
     * @param branchID ID
     * @param time     時間
     * @param text     テキスト
     */
    public void put(String branchID, Long time, String text) {
        this.mTimeMap.put(branchID, time);
        this.mTextMap.put(branchID, text);
    }

    /**
     * 時間返却
     *
     * @param branchID ID
     * @return time
     */
    public long getTime(String branchID) {
        // An unknown branch gives 0, just as getText() gives an empty string.
        if (this.mTimeMap.containsKey(branchID)) {
            return this.mTimeMap.get(branchID);
        } else {
            return 0;
        }
    }

    /**
     * テキスト返却
     *
     * @param branchID ID
     * @return text
     */
    public String getText(String branchID) {

        if (this.mTextMap.containsKey(branchID)) {
            return this.mTextMap.get(branchID);
        } else {
            return "";
        }
    }

    public boolean containsKey(String branchID) {
        return this.mTimeMap.containsKey(branchID);
    }

    public void remove(String branchId) {
        // Membership is checked on the time map only, and the text entry is removed along with it.
        if (this.containsKey(branchId)) {
            this.mTimeMap.remove(branchId);
            this.mTextMap.remove(branchId);
        }
    }

    public static void saveToPreference(Context context, ScratchTimeList scratchTimeList) {

        ScratchTimeList newList = new ScratchTimeList();
        // Copies each entry with a non-null key into a fresh list before serialising. Keys come
        // from the text map, and each time is unboxed to a long.
        for (String branchId : scratchTimeList.mTextMap.keySet()) {

            if (branchId != null) {
                long scratchNextTime = scratchTimeList.mTimeMap.get(branchId);
                String scratchText = scratchTimeList.mTextMap.get(branchId);

                newList.put(branchId, scratchNextTime, scratchText);
            }
        }

        Gson gson = new Gson();
        // Preferenceに保存
        SharedPreferences preferences = context.getSharedPreferences("ScratchList", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("ScratchListKey", gson.toJson(newList));
        preferencesEditor.apply();
    }

    public static ScratchTimeList loadFromPreference(Context context) {

        ScratchTimeList scratchTimeList = null;
        Gson gson = new Gson();
        // Preferenceから取得
        SharedPreferences preferences = context.getSharedPreferences("ScratchList", Context.MODE_PRIVATE);
        String strScratchTimeList = preferences.getString("ScratchListKey", null);
        if (strScratchTimeList != null) {
            // Gson fills both maps directly from the JSON field names mTimeMap and mTextMap.
            scratchTimeList = gson.fromJson(strScratchTimeList, ScratchTimeList.class);
        } else {
            scratchTimeList = new ScratchTimeList();
        }
        return scratchTimeList;
    }
}
