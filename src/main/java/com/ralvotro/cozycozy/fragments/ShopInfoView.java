/*
 * Shows one shop's web page in a WebView, with optional favorite and map buttons below it. The
 * shop either comes whole in the "shopInfo" argument, or onCreate makes a ShopInfo holding only
 * the "id" argument and calls getShopInfo. That method searches the "A39" reply category by
 * category for the shop with that id, replaces mShopInfo with the match and reruns setupView on
 * the current view. setupView loads mShopInfo.shopPage, sets the buttons from the shop's flags and
 * calls countUpShopInfo, which sends "U12" when the display setting is 1. A favorite tap sends
 * "U06" and relabels the button from the reply.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.ShopInfo;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.fragments.common.MMWebChromeClient;
import com.ralvotro.cozycozy.fragments.common.MMWebViewClient;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MMButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfoView extends BaseFragment {

	private static final String TAG = ShopInfoView.class.getSimpleName();

	/**
	 * Replaced on each setupView call; the previous dialog is dismissed first, so only one is
	 * shown at a time.
	 */
	private ProgressDialog mProgressDialog;
	private ShopInfo mShopInfo;
	private MMButton mFavoriteButton;
	/**
	 * Comes from the "seq" argument and is sent as the ShopId of the A39 request, while the match
	 * against the reply uses the shopId taken from "id".
	 */
	private String mSeq;

	public ShopInfoView() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Both start null; mShopInfo stays null only when there are no arguments.
		mShopInfo = null;
		mSeq = null;
		Bundle args = getArguments();
		if(args != null) {
			if(args.containsKey("shopInfo")) {
				Log.d(TAG, "get shopinfo");
				mShopInfo = (ShopInfo) args.getSerializable("shopInfo");
			} else {
				// Placeholder holding only the id; onCreateView still runs setupView with it, and
				// getShopInfo replaces it when the reply arrives.
				mShopInfo = new ShopInfo();
				if(args.containsKey("seq")) {
					mSeq = args.getString("seq");
				}
				mShopInfo.shopId = args.getString("id");
				getShopInfo();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		Bundle args = getArguments();
		// The arguments are read without a null check here. The "SingleShop" key leaves the back
		// button out of the title.
		if(!args.containsKey("SingleShop")) {
			super.setTitle(6, "", null);
		} else {
			super.setTitle(Constants.HEADER_TITLE, "", null);
		}
		View rootView = inflater.inflate(R.layout.shopinfo, container, false);
		// Without shop data the bare layout is returned, with no WebView load and no tab
		// selection.
		if(mShopInfo == null) {
			return rootView;
		}
		setupView(rootView);
		((MainActivity)getActivity()).selectBottomTab(R.id.buttonShop);
		return rootView;
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	// 店舗情報を取得する
	private void getShopInfo() {
		Log.d(TAG, "getShopList");
		RequestParams params = new RequestParams();
		params.put("c", getMMApplication().setting.code);
		params.put("ver", "1.9");
		params.put("CaId", "0");
		params.put("ShopId", mSeq);
		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

		// ネットワーク接続エラーチェック
		if (!api._networkStatus) {

			return;
		}

		api.get("A39", params, this.<JSONArray>createApiResponseHandler(
				new ApiResponseHandler.OnJsonArrayListener() {
					@Override
					public void onJsonArray(JSONArray newResponse) {
						try{
							Log.d(TAG, "A39 onApiRequestSuccess json=" + newResponse.toString());
							for(int i = 0; i < newResponse.length(); i++) {
								JSONObject category = newResponse.getJSONObject(i);
								String categoryName = category.getString("Category");
								String categoryId = category.getString("CategoryId");

								// Categories without "ShopList" are skipped.
								if(category.has("ShopList")) {
									JSONArray shopList = category.getJSONArray("ShopList");
									for(int j = 0; j < shopList.length(); j++) {
										JSONObject shop = shopList.getJSONObject(j);
										ShopInfo shopInfo = new ShopInfo(categoryName, categoryId, shop);
										// The first shop whose id equals the requested one wins
										// and the search stops; if none matches, the placeholder
										// stays on screen, and a null id from "id" never matches.
										if(shopInfo.shopId.equals(mShopInfo.shopId)) {
											mShopInfo = shopInfo;
											// setupView needs the fragment's view, so this path
											// relies on onCreateView having run; any exception
											// thrown inside is only printed.
											View view = getView();
											setupView(view);
											return;
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}, new ApiResponseHandler.OnFailureListener() {
					// A failed request leaves the placeholder page in place without telling the
					// user.
					@Override
					public void onFailure() {
					}
				})
		);
	}

	private void setupView(View rootView) {
		// The dialog can be cancelled and is passed to the WebViewClient. The placeholder's goes
		// when the fetched shop's page takes its place.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		// Indeterminate and cancelable, with no cancel listener.
		mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, null);
		WebView webView = (WebView) rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new MMWebViewClient(mProgressDialog, (MainActivity) getActivity()));
		webView.setWebChromeClient(new MMWebChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setSavePassword(true);
		// https対応
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 the WebView blocks mixed content by default; compatibility mode lets
			// some http resources load inside https pages.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.loadUrl(mShopInfo.shopPage);

		customizeViewColor(rootView, new int[]{R.id.favorateBtn, R.id.mapBtn});
		mFavoriteButton = (MMButton) rootView.findViewById(R.id.favorateBtn);
		// Starts GONE and becomes VISIBLE if either button is enabled, so the bottom_button bar
		// collapses when both flags are off, while a single disabled button is only INVISIBLE and
		// keeps its space.
		int buttonVisibility = View.GONE;
		if(mShopInfo.favoriteButtonFlag == 1) {
			mFavoriteButton.setVisibility(View.VISIBLE);
			buttonVisibility = View.VISIBLE;
			String favShopTitle = getMMApplication().setting.favoriteShopTitle;
			// When favorite is 0 the button is gray with the "登録" suffix; otherwise it uses the
			// theme button color with the "解除" suffix, and both labels are prefixed by the
			// configured favorite title.
			if(mShopInfo.favorite == 0) {
				mFavoriteButton.setText(favShopTitle + "登録");
				mFavoriteButton.setTextColor(getMMApplication().setting.buttonTextColor);
				mFavoriteButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
			} else {
				mFavoriteButton.setText(favShopTitle + "解除");
				mFavoriteButton.setTextColor(getMMApplication().setting.buttonTextColor);
				mFavoriteButton.setBackgroundColor(getMMApplication().setting.buttonColor);
			}
			mFavoriteButton.setOnClickListener(new OnFavoriteClickListener());
		} else {
			mFavoriteButton.setVisibility(View.INVISIBLE);
		}
		MMButton mapButton = (MMButton) rootView.findViewById(R.id.mapBtn);
		if(mShopInfo.mapButtonFlag == 1) {
			mapButton.setVisibility(View.VISIBLE);
			buttonVisibility = View.VISIBLE;
			mapButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "Click Filter button");
					final Bundle args = new Bundle();
					args.putInt("screenId", Screen.ShopMap);
					// Passes the shop's address, name and coordinates to the map screen as
					// strings.
					args.putString("shopAddress", mShopInfo.address);
					args.putString("shopName", mShopInfo.shop);
					args.putString("shopLatitude", mShopInfo.latitude);
					args.putString("shopLongitude", mShopInfo.longitude);
					args.putString("mTitle", "");
					((MainActivity)getActivity()).changeScreen(args);
				}
			});
		} else {
			mapButton.setVisibility(View.INVISIBLE);
		}
		View buttonView = rootView.findViewById(R.id.bottom_button);
		buttonView.setVisibility(buttonVisibility);

		// Runs on every setupView call, so in the fetch path it can be sent once for the
		// placeholder id and again for the matched shop.
		countUpShopInfo(mShopInfo.shopId);
	}

	private void countUpShopInfo(String shopId) {
		// Sends only when the shop list display method setting is 1; the U12 reply is logged and
		// nothing else.
		if(getMMApplication().setting.shopListDisplayMethod == 1) {
			final NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
			// ネットワーク接続エラーチェック
			if (!api._networkStatus) {
				return;
			}
			RequestParams params = new RequestParams();
			params.put("s", "12800");
			params.put("os", "Android");
			params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
			params.put("ShopId", shopId);
			api.get("U12", params, this.<JSONObject>createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
				@Override
				public void onJsonObject(JSONObject newResponse) {
					try {
						Log.d(TAG, "U12 onApiRequestSuccess json=" + newResponse.toString());
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}, new ApiResponseHandler.OnFailureListener() {
				@Override
				public void onFailure() {
					Log.d(TAG, "U12 onFailuer");
				}
			}));
		}
	}

	private class OnFavoriteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			RequestParams params = new RequestParams();
			params.put("s", "12800");
			params.put("os", "Android");
			// Uses the uuid stored on the application object, not DeviceUuidFactory as the other
			// requests here do.
			params.put("id", getMMApplication().uuid);
			params.put("ShopId", mShopInfo.shopId);
			NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

			// ネットワーク接続エラーチェック
			if (!api._networkStatus) {

				return;
			}
			api.get("U06", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
				@Override
				public void onJsonObject(JSONObject json) {
					try {
						Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject json)");
						Log.d(TAG, "Update=" + json.getString("Update"));
						// Update and Favorite are read as ints; a missing key or a missing Message
						// throws JSONException and shows the error alert instead.
						int update = json.getInt("Update");
						int favorite = json.getInt("Favorite");
						String message = json.getString("Message");
						// The server's message is shown on every parsed reply, whether or not
						// anything changed.
						showAlert(null, message, "確認");
						// The button is relabelled only when Update is non-zero, using the same
						// colors as setupView; its text color is left as setupView set it.
						if(update != 0) {
							String favShopTitle = getMMApplication().setting.favoriteShopTitle;
							if(favorite == 0) {
								mFavoriteButton.setText(favShopTitle + "登録");
								mFavoriteButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
							} else {
								mFavoriteButton.setText(favShopTitle + "解除");
								mFavoriteButton.setBackgroundColor(getMMApplication().setting.buttonColor);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showFavoriteUpdateErrors();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new ApiResponseHandler.OnFailureListener() {
				@Override
				public void onFailure() {
					showFavoriteUpdateErrors();
				}
			}));
		}
	}

	private void showFavoriteUpdateErrors()
	{
		showAlert("エラーが発生しました",
				"お気に入り登録できませんでした。申し訳ございませんが再度お試しください。",
				"確認");
	}
}
