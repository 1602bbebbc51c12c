package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Downloads one image, as ImageMultiDownloadTask does each of its images. The listener gets the
 * bitmap on the UI thread, or null when the download or the decoding fails.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
	private Context mContext;
	private OnDownloadCompleteListener mListener;

	public interface OnDownloadCompleteListener {
		void onDownloadComplete(Bitmap bitmap);
	}

	public ImageDownloadTask(Context context, OnDownloadCompleteListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// null when the download fails or the data cannot be decoded
		return ImageMultiDownloadTask.loadBitmap(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (mListener != null) {
			mListener.onDownloadComplete(bitmap);
		}
	}
}
