package com.ralvotro.cozycozy.common;

/**
 * One photo of the A24 list: texts shown on the photo page and the image URLs.
 */
public class PhotoInfo {

	private String mTitle;
	private String mComment;
	private String mDate;
	private String mImageUrl;
	private String mThumbUrl;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getThumbUrl() {
		return mThumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		mThumbUrl = thumbUrl;
	}
}
