/*
 * Holds one scratch result, built from a JSON object or restored from a Parcel so it can pass
 * between Android components. writeToParcel and the Parcel constructor must handle the six fields
 * in the same order: an int, three strings, an int and a string.
 */
package com.ralvotro.cozycozy.view.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchDescription implements Parcelable {

	private static final String TAG = "ScratchDescription";

	private int mHistoryID;					// 履歴ID
	private String mText;					// テキスト
	private String mExpiryDate;				// 有効期限
	private String mBackImage;				// 裏面用画像
	private int mButtonFlag;				// ボタン表示フラグ
	private String mButtonName;				// ボタン名

	/**
	 * Parcelable requires this field, and the platform uses it to rebuild objects and arrays from
	 * parcels.
	 */
	public static final Parcelable.Creator<ScratchDescription> CREATOR = new Creator<ScratchDescription>() {
		public ScratchDescription createFromParcel(Parcel in) {
			return new ScratchDescription(in);
		}

		public ScratchDescription[] newArray(int size) {
			return new ScratchDescription[size];
		}
	};

	public ScratchDescription(Parcel in) {
		mHistoryID = in.readInt();
		mText = in.readString();
		mExpiryDate = in.readString();
		mBackImage = in.readString();
		mButtonFlag = in.readInt();
		mButtonName = in.readString();

	}

	/**
	 * All six keys must be present with usable types. Otherwise getInt or getString throws
	 * JSONException and no object is built.
	 */
	public ScratchDescription(JSONObject jsonData) throws JSONException {
		mHistoryID = jsonData.getInt("HistoryID");
		mText = jsonData.getString("Text");
		mExpiryDate = jsonData.getString("ExpiryDate");
		mBackImage = jsonData.getString("BackImage");
		mButtonFlag = jsonData.getInt("ButtonFlag");
		mButtonName = jsonData.getString("ButtonName");
	}

	public int getHistoryID() {
		return mHistoryID;
	}

	public String getText() {
		return mText;
	}

	public String getExpiryDate() {
		return mExpiryDate;
	}

	public String getBackImage() {
		return mBackImage;
	}

	public int getButtonFlag() {
		return mButtonFlag;
	}

	public String getButtonName() {
		return mButtonName;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written, so no content flags apply.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mHistoryID);
		dest.writeString(mText);
		dest.writeString(mExpiryDate);
		dest.writeString(mBackImage);
		dest.writeInt(mButtonFlag);
		dest.writeString(mButtonName);
	}

}
