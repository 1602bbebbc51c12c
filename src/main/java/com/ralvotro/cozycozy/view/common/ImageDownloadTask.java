package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image. The listener gets the bitmap on the UI thread, or null when the download or
 * the decoding fails.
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
		InputStream is = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// decodeStream gives null for data it cannot decode
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nop
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (mListener != null) {
			mListener.onDownloadComplete(bitmap);
		}
	}
}
