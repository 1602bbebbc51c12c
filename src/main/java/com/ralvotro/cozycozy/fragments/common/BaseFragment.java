/*
 * Shared base for the app's fragments, which casts its host to MainActivity throughout and so must
 * be hosted there. It rebuilds the activity's title bar from a type bit mask and the colors in the
 * application Setting. It hands out ApiResponseHandler objects and tracks them so that onPause can
 * cancel every pending request. It also offers helpers for alerts, screen changes, argument
 * payloads and button colors. The two bitmaps and the near-shop list are static, so every fragment
 * shares them and each reload replaces what the last one left.
 */
package com.ralvotro.cozycozy.fragments.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.common.ShopLocation;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
	
	private static final String TAG = BaseFragment.class.getSimpleName();
	
	// Argument key holding an Object[] payload
	protected static final String key = "Bundle";
	
	/**
	 * Shared by every fragment instance; loadTopImages recycles the old bitmap before replacing
	 * it, so a view still drawing it would hold a recycled bitmap.
	 */
	protected static Bitmap mTopImageBitmap = null;
	protected static Bitmap mNewsIconBitmap = null;

	/**
	 * Static and shared, and each getNearShopList call swaps in a fresh list before its request is
	 * sent.
	 */
	private static ArrayList<ShopLocation> mNearShopList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// Created here rather than at the declaration, so createApiResponseHandler called before
		// onCreate or after onDestroy meets a null list.
		mApiRequestHandlers = new ArrayList<>();
	}
	
	@Override
	public void onDestroy() {
		mApiRequestHandlers = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Cancel all pending API requests
		for (ApiResponseHandler handler : mApiRequestHandlers) {
			handler.cancel();
		}
		// Emptied after the loop rather than inside it, which would throw
		// ConcurrentModificationException; a resumed fragment starts with no tracked requests.
		mApiRequestHandlers.clear();
	}
	
	/**
	 * Subclasses report whether their screen belongs on the back stack; BranchListView answers
	 * from the result it loaded.
	 */
	public abstract boolean isPushBackStack();
	
	/**
	 * Empty hook that subclasses may override to react to a location update.
	 */
	public void onLocationUpdate() {

	}
	
	protected void setTitle(int type, Object title, Object leftBtnTitle) {
		
		setTitle(type, title, leftBtnTitle, null);
	}

	/**
	 * Same as the four-argument setTitle, but afterwards shows the web navigation bar that
	 * setTitle has just hidden.
	 */
	protected void setMainWebTitle(int type, Object title, Object leftBtnTitle) {
		setTitle(type, title, leftBtnTitle, null);
		((MainActivity)getActivity()).getMainWebNavi().setVisibility(View.VISIBLE);
	}


	// type flag 4 shows the back button, flag 1 shows the logo image instead of the title text
	protected void setTitle(int type, Object title, Object leftBtnTitle, Object rightBtnTitle) {
		((MainActivity)getActivity()).getMainWebNavi().setVisibility(View.GONE);
		
		// Without a title frame, hiding the web navigation bar is the only change this method
		// makes.
		View frameLayout = ((MainActivity)getActivity()).getMainTitleFrameLayout();
		if (frameLayout != null) {
			
			// Both buttons and the right frame start hidden on every call, so nothing from the
			// previous screen's title survives unless the arguments ask for it again.
			Button leftBtn = (Button)frameLayout.findViewById(R.id.main_title_leftBtn);
			leftBtn.setVisibility(View.GONE);
			
			Button rightBtn = (Button)frameLayout.findViewById(R.id.main_title_rightBtn);
			rightBtn.setVisibility(View.GONE);
			
			View rightFrame = frameLayout.findViewById(R.id.main_title_rightFrame);
			rightFrame.setVisibility(View.GONE);
			
			int headerTextColor = getMMApplication().setting.headerTextColor;
			int headerColor = getMMApplication().setting.headerColor;
			
			// A non-null right title must be a CharSequence because of the cast below; the right
			// frame is painted in the header text color, while the button takes the header color.
			if (rightBtnTitle != null) {
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setTextColor(headerTextColor);
				rightBtn.setBackgroundColor(headerColor);
				rightBtn.setEnabled(true);
				rightBtn.setText((CharSequence) rightBtnTitle);
				
				rightFrame.setVisibility(View.VISIBLE);
				rightFrame.setBackgroundColor(headerTextColor);
			}
			
			// The left button shows only when the HEADER_LEFT_BTN bit is set in type; a null
			// leftBtnTitle gives it a fixed label, and a press asks MainActivity to go back.
			if ((type & Constants.HEADER_LEFT_BTN) != 0) {
				leftBtn.setVisibility(View.VISIBLE);
				leftBtn.setTextColor(headerTextColor);
				
				if (leftBtnTitle != null) {
					leftBtn.setText("\uff1c "+leftBtnTitle);
				}
				else {
					leftBtn.setText("\uff1c \u623b\u308b");
				}
				leftBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.d(TAG, "Left Button Clicked");
						((MainActivity)getActivity()).doBackScreen();
					}
				});
			}
			
			TextView titleTextView = (TextView)frameLayout.findViewById(R.id.main_title_TextView);
			titleTextView.setVisibility(View.GONE);

			ImageView titleImageView = (ImageView)frameLayout.findViewById(R.id.main_title_ImageView);
			titleImageView.setVisibility(View.GONE);

			// With the HEADER_TITLE_IMAGE bit set, Picasso loads Setting.logoUrl into the image
			// view with a spinner placeholder and the title argument is ignored.
			if ((type & Constants.HEADER_TITLE_IMAGE) != 0) {

				Picasso p = Picasso.with(getActivity());
				p.load(getMMApplication().setting.logoUrl)
						.placeholder(R.drawable.loading_spinner)
						.into(titleImageView);

				titleImageView.setVisibility(View.VISIBLE);
			}
			else {
				titleTextView.setVisibility(View.VISIBLE);
				
				// title may be a string resource id or a text
				if (title instanceof Integer) {
					titleTextView.setText((Integer)title);
				}
				else {
					// Any title that is not an Integer must be a CharSequence, or this cast
					// throws.
					titleTextView.setText((CharSequence)title);
				}
			}
		}
	}

	/**
	 * Handlers for requests that are still pending, so onPause can cancel them; the list is also
	 * handed to each handler.
	 */
	private ArrayList<ApiResponseHandler> mApiRequestHandlers;
	/**
	 * Registers the handler before returning it, so the request it serves is cancelled if the
	 * fragment pauses first.
	 */
	protected ApiResponseHandler createApiResponseHandler(ApiResponseHandler.OnJsonObjectListener listener, ApiResponseHandler.OnFailureListener failureListener) {
		ApiResponseHandler handler = new ApiResponseHandler(listener, failureListener, mApiRequestHandlers);
		mApiRequestHandlers.add(handler);
		return handler;
	}
	
	/**
	 * Same registration, for requests whose reply is a JSON array.
	 */
	protected ApiResponseHandler createApiResponseHandler(ApiResponseHandler.OnJsonArrayListener listener, ApiResponseHandler.OnFailureListener failureListener) {
		ApiResponseHandler handler = new ApiResponseHandler(listener, failureListener, mApiRequestHandlers);
		mApiRequestHandlers.add(handler);
		return handler;
	}
	
	/**
	 * setTitle never touches this button, so it stays hidden until other code shows it.
	 */
	protected void hideOpenWith() {
		View frameLayout = ((MainActivity)getActivity()).getMainTitleFrameLayout();
		if (frameLayout != null) {
			ImageView openBtn = (ImageView)frameLayout.findViewById(R.id.main_title_OpenWithBtn);
			openBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Skips the change when the fragment has no activity.
	 */
	protected void changeScreen(int screenId) {
		
		if (getActivity() != null) {
			((MainActivity)getActivity()).changeScreen(screenId);
		}
	}
	
	protected void changeScreen(int screenId, Bundle args) {
		((MainActivity)getActivity()).changeScreen(screenId, args);
	}
	
	/**
	 * Returns the Object[] stored under key, or null when there are no arguments or the key is
	 * missing.
	 */
	protected Object[] getBundle() {
		Object[] bundle = null;
		if (getArguments() != null) {
			if (getArguments().containsKey(key)) {
				bundle = (Object[]) getArguments().getSerializable(key);
			}
		}
		return bundle;
	}
	
	protected View getTitleViewById(int viewId) {
		return ((MainActivity)getActivity()).getMainTitleFrameLayout().findViewById(viewId);
	}
	
	/**
	 * Any exception while building or showing the dialog is printed and swallowed, so the caller
	 * gets no sign of failure; the null listener lets OK simply close the dialog.
	 */
	protected void showAlert(String title, String message, String buttonOk) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			dialog.setTitle(title)
			.setMessage(message)
			.setPositiveButton(buttonOk, null)
			.show();

		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as above, with onClickListener run when OK is pressed.
	 */
	protected void showAlert(String title, String message, String buttonOk, DialogInterface.OnClickListener onClickListener) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			dialog.setTitle(title)
			.setMessage(message)
			.setPositiveButton(buttonOk, onClickListener)
			.show();

		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected MMApplication getMMApplication() {
		// Needs an attached fragment, because getActivity() returns null otherwise.
		return (MMApplication)getActivity().getApplication();
	}

	/**
	 * Reloads both shared bitmaps from fixed files in app storage, and the design setting names
	 * act only as switches. A null name frees the bitmap and ends the method, an empty name leaves
	 * the bitmap null, and any other name loads the file.
	 */
	protected void loadTopImages() {
		String fname = getMMApplication().designSetting.getTopImage();
		// The old bitmap is recycled even when nothing new will load, so a cleared setting removes
		// the image.
		if (mTopImageBitmap != null) {
			mTopImageBitmap.recycle();
			mTopImageBitmap = null;
		}
		// Returning here also skips the news icon entirely, so a null top image leaves
		// mNewsIconBitmap as it was.
		if (fname == null) {
			return;
		}
		if (fname.length() > 0) {
			try {
				// The file read is always bg.png, whatever name the setting holds; a missing file
				// raises FileNotFoundException, which is caught here as IOException and leaves the
				// bitmap null.
				FileInputStream istream = getActivity().getApplicationContext().openFileInput("bg.png");
				Bitmap bmp = BitmapFactory.decodeStream(istream);
				istream.close();
				mTopImageBitmap = bmp;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String fname2 = getMMApplication().designSetting.getNewsIcon();
		if (mNewsIconBitmap != null) {
			mNewsIconBitmap.recycle();
			mNewsIconBitmap = null;
		}
		if (fname2 == null) {
			return;
		}
		if (fname2.length() > 0) {
			try {
				// Likewise always news_icon.png, with the same handling of a missing file.
				FileInputStream istream = getActivity().getApplicationContext().openFileInput("news_icon.png");
				Bitmap bmp = BitmapFactory.decodeStream(istream);
				istream.close();
				mNewsIconBitmap = bmp;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each id found under v, paints the background in Setting.buttonColor and, for Buttons
	 * only, the text in buttonTextColor; ids not found are skipped.
	 */
	protected void customizeViewColor(View v, int[] ids) {
		Setting setting = getMMApplication().setting;
		int buttonColor = setting.buttonColor;
		int textColor = setting.buttonTextColor;

		for (int id : ids) {
			View v1 = v.findViewById(id);
			if (v1 != null) {
				v1.setBackgroundColor(buttonColor);
				if (v1 instanceof Button) {
					((Button) v1).setTextColor(textColor);
				}
			}
		}
	}

	/**
	 * Fetches near shops with request A34 and hands the filled shared list to the callback once
	 * the reply is parsed. The list is replaced before the network check, so an offline call
	 * leaves it empty and never calls back, and a failed request also never calls back.
	 */
	public void getNearShopList(final OnNearShopListCallback onNearShopList) {

		Log.d("DEBUG", "getNearShopList");
		
		mNearShopList = new ArrayList<ShopLocation>();
		
		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

		NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
		if (!networkAPI._networkStatus) return;

		networkAPI.get("A34", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
			
			@Override
			public void onJsonArray(JSONArray json) {
				try {
					ShopLocation shopLocation;
					// A JSONException at any entry stops the loop, but the entries already added
					// stay and the callback still runs with that partial list.
					for(int i=0; i < json.length(); i++) {
						JSONObject jsonObject = json.getJSONObject(i);
						shopLocation = new ShopLocation(jsonObject);
						mNearShopList.add(shopLocation);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A null callback is allowed; the list is then only filled.
				if (onNearShopList != null) {
					onNearShopList.onNearShopList(mNearShopList);
				}
			}
		}, new ApiResponseHandler.OnFailureListener() {
			
			@Override
			public void onFailure() {
				
			}
		}));
	}
	
	/**
	 * Replaces the text view's movement method so that tapping a link opens it in the app's
	 * HomeWeb screen, passing the URL and the screen id as arguments.
	 */
	protected void extendedTextViewLink(TextView tv) {
		MutableLinkMovementMethod movementMethod = new MutableLinkMovementMethod();
		movementMethod.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
			@Override
			public void onUrlClick(TextView widget, Uri url) {
				Bundle args = new Bundle();
				args.putString("url", url.toString());
				args.putInt("screenId", Screen.HomeWeb);
				((MainActivity)getActivity()).changeScreen(Screen.HomeWeb, args);
			}
		});
		tv.setMovementMethod(movementMethod);
	}
}
