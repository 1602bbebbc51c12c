/*
 * Downloads one image in the background, saves it to a folder on external storage, and registers
 * the file with the media store. doInBackground takes the URL as its first argument. It names the
 * file from the response content type and the current time via makeFileName, then copies the
 * response body to disk. Any failure is printed and swallowed, and the result is true either way.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageGetAndSaveTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = "ImageGetAndSaveTask";

	private Context mContext;

	public ImageGetAndSaveTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		URL imageUrl = null;
		HttpURLConnection con = null;

		try {
			imageUrl = new URL(params[0]);

			con = (HttpURLConnection) imageUrl.openConnection();

			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(true);
			con.setRequestMethod("GET");
			con.connect();
			String imageType = con.getContentType();
			Log.d(TAG, "Type:" + imageType);

			// A status other than 200, checked after redirects are followed, jumps to the generic
			// catch, and nothing is saved.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception();

			String fileName = makeFileName(imageType, params[0]);
			Log.d(TAG, "filename:" + fileName);
			// Another image type has no file name, so nothing is written.
			if (fileName == null)
				throw new Exception();

			// Files go to a MyPhoto folder at the external storage root, and mkdir creates that
			// folder if it is absent.
			File saveDir = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/MyPhoto/");
			if (!saveDir.exists()) {
				saveDir.mkdir();
			}

			String filePath = saveDir.getAbsolutePath() + "/" + fileName;

			DataInputStream dis = new DataInputStream(con.getInputStream());

			DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(filePath)));
			// Copies the body in chunks of up to 4096 bytes until read returns -1 at the end of
			// the stream.
			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = dis.read(buffer)) != -1) {
				dos.write(buffer, 0, read);
			}
			dis.close();

			dos.flush();
			dos.close();

			// The media store row records the response content type, the file name as title and
			// the absolute path of the file just written.
			ContentValues values = new ContentValues();
			ContentResolver contentResolver = mContext.getContentResolver();
			values.put("mime_type", imageType);
			values.put(MediaStore.Images.Media.TITLE, fileName);
			values.put(MediaStore.Images.ImageColumns.DATA, filePath);
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(ProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Picks the extension by substring of the content type, checking jpeg, png and gif in that
	 * order, so "image/png" gives ".png" and any other type gives null. The base name is the
	 * current local time as 14 digits, from year down to second.
	 */
	private String makeFileName(String imageType,String imgfile){
		String fileName = null;
		String fileExt = "";
		
		if(imageType.contains("jpeg")){
			fileExt= ".jpeg";
		}else if(imageType.contains("png")){
			fileExt=".png";
		}else if(imageType.contains("gif")){
			fileExt=".gif";
		}else{
			return null;
		}
		//拡張子以外のファイル名 日付
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String dateText = dateFormatter.format(date);
		
		fileName = dateText + fileExt;
		
		return fileName;
	}
}
