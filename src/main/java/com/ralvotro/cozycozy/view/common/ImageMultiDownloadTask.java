/*
 * Downloads several images off the UI thread and hands the bitmaps to a listener when done.
 * loadBitmap fetches each URL argument in turn. onPostExecute then passes the collected list to
 * the OnDownloadCompleteListener, if one was given.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ImageMultiDownloadTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {
	private static final String TAG = "ImageMultiDownloadTask";

	private Context mContext;
	private String mUrl;
    private OnDownloadCompleteListener mListener;

	public interface OnDownloadCompleteListener {
		void onDownloadComplete(ArrayList<Bitmap> bitmap);
	}

	public ImageMultiDownloadTask(Context context, OnDownloadCompleteListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected ArrayList<Bitmap> doInBackground(String... params) {
		int size = params.length;
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		for (int i = 0; i < size; i++) {
			mUrl = params[i];
			// Empty URLs are skipped, so the result can be shorter than the argument list. A
			// failed download still adds a null entry, so list positions need not match argument
			// positions.
			if(mUrl.length() > 0) {
				list.add(loadBitmap(mUrl));
			}
		}
		return list;
	}

	/** 指定した URL の画像をダウンロードしてBitmapオブジェクトを返す */
	static Bitmap loadBitmap(String url) {
		InputStream is = null;
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// decodeStream returns null when the data cannot be decoded as an image, and an
			// IOException also leads to null.
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
		if (mListener != null) {
			mListener.onDownloadComplete(bitmaps);
		}
	}
}
