package com.ralvotro.cozycozy.common;

import android.content.Context;

import com.ralvotro.cozycozy.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ユーティリティー
 */
public class Utils {
    /**
     * 日付文字列からDate型へ変換
     *
     * @param str     日時文字列
     * @param pattern 日時のフォーマットパターン
     * @return Date型の日付
     *
     */
    public static Date StrToDate(String str, String pattern) {
        // A new formatter is made per call, so concurrent callers share no formatter state. The
        // default locale and time zone are used.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        Date ret = null;
        try {
            // Returns null when the string does not match, so callers must check for null. Parsing
            // starts at the beginning of the string and may ignore trailing text.
            ret = simpleDateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Date型から日付文字列へ変換
     *
     * @param date    日時
     * @param pattern 日時のフォーマットパターン
     * @return 日付文字列
     */
    public static String DateToStr(Date date, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(date);
    }

    /**
     * 都道府県のIDを取得
     *
     * @param context the context
     * @param prefNm  都道府県名
     * @return 都道府県のID
     */
    public static int getPrefId(Context context, String prefNm) {

        String[] arrayPrefs = context.getResources().getStringArray(R.array.array_prefs);
        for (int i = 0; i < arrayPrefs.length; i++) {
            // The returned ID is the position in R.array.array_prefs, so reordering that array
            // changes every ID.
            if (arrayPrefs[i].equals(prefNm)) {
                return i;
            }
        }
        // No match also returns 0, the same as the first entry.
        return 0;
    }

}
