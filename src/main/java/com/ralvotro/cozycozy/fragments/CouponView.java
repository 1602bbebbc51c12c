/*
 * Shows one or more coupons for a branch as swipeable pages and lets the user redeem them.
 * onCreateView reads the fragment arguments and starts the A28 request. Each coupon kept from the
 * array response becomes a CouponDetail, an inflated page and a matching indicator dot. The pages
 * go to MMViewPagerAdapter, and NavigationPageChangeListener keeps the dots in step. Tapping a
 * page's use button opens a confirm dialog or a passcode dialog; both hide the button and call
 * useCoupon for the U10 request, and a successful use downloads a stamp image that
 * mOnUseImageCompleteListener puts into mUsedImageView, the field shared by the dialog handlers
 * and the download callback.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ImageDownloadTask;
import com.ralvotro.cozycozy.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponView extends BaseFragment {

	/**
	 * When non-null, only the coupon whose CouponId equals this value gets a page; null shows
	 * every coupon in the response.
	 */
	private String mCouponId;
	private ArrayList<CouponDetail> mCouponList;
	private ViewPager mViewPager;
	private LinearLayout mViewPoints;
	/**
	 * Inflated pages in the order they were kept; MMViewPagerAdapter adds and removes these same
	 * view objects rather than inflating new ones.
	 */
	private ArrayList<View> viewList;
	
	private ImageView[] imageViews;
	private static final String TAG = "CouponView";
	
	/**
	 * Stamp view of the coupon most recently sent for use. The download callback writes into
	 * whichever view is stored here when it finishes, so a second use started before the first
	 * download ends receives the first image.
	 */
	private ImageView mUsedImageView;

	/**
	 * Requires arguments holding branchId, with id, pubid and Push optional. Returns the layout at
	 * once; the pager is filled later, when the asynchronous A28 response arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.setTitle(6, "", "戻る");

		View layout = inflater.inflate( R.layout.coupon, container, false);
	
		mViewPager = (ViewPager) layout.findViewById(R.id.couponViewPager);
		mViewPoints = (LinearLayout) layout.findViewById(R.id.indexViewGroup);
		mUsedImageView = null;

		// Reset on each view creation so a recreated view does not append to an earlier list.
		mCouponList = new ArrayList<CouponDetail>();

		mCouponId = null;
		Bundle data = this.getArguments();
		if (data.containsKey("id")) {
			mCouponId = data.getString("id");
		}

		getVariantCoupon( inflater );

		((MainActivity) getActivity()).selectBottomTab( R.id.buttonHome);
		
		return layout;
	}
	
	/**
	 * Fetches the branch's coupons with A28, adding pubid when the arguments hold one. When
	 * NetworkAPI reports no network it returns without building pages or showing any alert.
	 */
	private void getVariantCoupon( final LayoutInflater inflater)
	{
		final Bundle data = this.getArguments();
		
		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		params.put("id", new DeviceUuidFactory( getActivity().getApplicationContext() ).getDeviceUuid());
		params.put("bid", data.getString("branchId"));

		if ( data.containsKey("pubid") ) {
			params.put("pubid", data.getInt("pubid"));
		}

		NetworkAPI api = NetworkAPI.sharedInstance( getActivity() );
		if ( !api._networkStatus ){
			return;
		}

		api.get("A28", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {

			@Override
			public void onJsonArray(JSONArray json) {
				viewList = new ArrayList<View>();
				// One indicator slot is reserved per JSON entry; the kept pages fill them from the
				// start, so a dot's index is its page's.
				imageViews = new ImageView[json.length()];

				// Any step inside this try may stop partway; the popupCouponId reset after it runs
				// whether or not parsing failed.
				try {
					int buttonColor = getMMApplication().setting.buttonColor;
					int buttonTextColor = getMMApplication().setting.buttonTextColor;
					// Clears dots left from an earlier response before new ones are added.
					mViewPoints.removeAllViews();
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonData = json.getJSONObject(i);

						//	クーポンの登録
						CouponDetail coupon = new CouponDetail(jsonData);
						// Entries not matching the requested id are skipped before anything is
						// inflated, so they get neither a page nor a dot.
						if ( mCouponId != null && (!coupon.getCouponId().equals(mCouponId)) ) {
							continue;
						}

						mCouponList.add(coupon);

						View couponItem = inflater.inflate(R.layout.couponitem, null);

						//	配色の実装
						couponItem.findViewById(R.id.couponLayout).setBackgroundColor(0xFF8040);
						// Colors arrive from CouponDetail already converted to opaque ARGB ints.
						couponItem.findViewById(R.id.couponLayout).setBackgroundColor(coupon.mBackColor);
						TextView couponTitle = (TextView) couponItem.findViewById(R.id.titleTextView);
						couponTitle.setText(coupon.getCouponTitle());
						couponTitle.setTextColor(coupon.getTitleTextColor());
						couponTitle.setBackgroundColor(coupon.getTitleBackColor());
						ImageView logo = (ImageView) couponItem.findViewById(R.id.couponImageView);
						if ( coupon.isCouponImageFlag() ) {
							logo.setVisibility( View.VISIBLE );
							Uri	url = Uri.parse( coupon.getCouponImageUrl() );
							Picasso.with( CouponView.this.getActivity() ).load( url ).placeholder(R.drawable.loading_spinner).into( logo );
						} else {
							logo.setVisibility( View.GONE );
						}
						TextView body = (TextView) couponItem.findViewById(R.id.bodyTextView);
						body.setText(coupon.getCouponBody());
						body.setTextColor(coupon.getTextColor());
						couponItem.findViewById(R.id.border_line).setBackgroundColor(coupon.getTextColor());
						TextView guide = (TextView) couponItem.findViewById(R.id.guideTextView);
						// An empty Guide hides both the text and its heading; a missing Guide key
						// still shows CouponDetail's placeholder.
						if ( coupon.getGuide().length() > 0 ) {
							guide.setText(coupon.getGuide());
							guide.setTextColor(coupon.getTextColor());
							((TextView) couponItem.findViewById(R.id.textGuideHead)).setTextColor(coupon.getTextColor());
						} else {
							//	利用条件はエントリーを得ない。
							guide.setVisibility( View.GONE );
							couponItem.findViewById(R.id.textGuideHead).setVisibility( View.GONE );
						}
						((TextView)couponItem.findViewById(R.id.useTimesHead)).setTextColor(coupon.getTextColor());
						((TextView)couponItem.findViewById(R.id.textView7)).setTextColor(coupon.getTextColor());
						//	クーポン有効期限の実装
						String expire = coupon.getExpire();
						View expireLayout = couponItem.findViewById(R.id.expireLayout);
						if ( expire.length() > 0 ) {
							expireLayout.setVisibility( View.VISIBLE );
							TextView expiryDate = (TextView) couponItem.findViewById(R.id.expiryDateView);
							expiryDate.setText( expire );
							expiryDate.setTextColor(coupon.getTextColor());
						} else {
							expireLayout.setVisibility( View.GONE );
						}

						TextView useTimes = (TextView) couponItem.findViewById(R.id.usetimesTextView);
						MMButton useButton = (MMButton) couponItem.findViewById(R.id.useButton);
						// ButtonFlag 0 hides the use count and button; a nonzero flag wires a
						// listener that chooses the dialog type on tap.
						int buttonFlag = coupon.mButtonFlag;
						if ( buttonFlag != 0 ) {
							//	利用部分の追加
							useTimes.setText( coupon.getUseTimes() + "回" );
							useTimes.setTextColor(coupon.getTextColor());
							useButton.setTextColor(buttonTextColor);
							useButton.setBackgroundColor(buttonColor);
							useButton.setText( coupon.getButtonName() );
				
							//	クリックベントリスナーを実装
							OnUseBtnClickListener l = new OnUseBtnClickListener();
							l.couponId = coupon.getCouponId();
							l.imageView = (ImageView) couponItem.findViewById(R.id.usedImageView);
							l.useButton = useButton;
							l.scrollView = (ScrollView)couponItem.findViewById( R.id.scrollView );
							l.buttonFlag = buttonFlag;
							useButton.setOnClickListener( l );
						} else {
							useTimes.setVisibility( View.GONE );
							couponItem.findViewById(R.id.useTimesHead).setVisibility( View.GONE );
							useButton.setVisibility( View.GONE );
						}

						viewList.add(couponItem);

						// ポイントの表示部分
						ImageView imageView = new ImageView(getActivity());
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								10, 10);
						params.setMargins(5, 0, 5, 0);
						imageView.setLayoutParams(params);
						// Index of the page just added, counted over kept coupons only: if entries
						// 0 and 1 are skipped and entry 2 is kept, page is 0 and its dot starts
						// focused.
						int page = viewList.size() - 1;
						imageViews[page] = imageView;
						if (page == 0) {
							imageViews[page]
									.setBackgroundResource(R.drawable.page_indicator_focused);
						} else {
							imageViews[page]
									.setBackgroundResource(R.drawable.page_indicator_unfocused);
						}
						mViewPoints.addView(imageViews[page]);
					}

					mViewPager.setAdapter(new MMViewPagerAdapter(viewList));
					mViewPager.addOnPageChangeListener(new NavigationPageChangeListener());
					mViewPager.setCurrentItem(0);

					
					// The popup-coupon report is sent only after the pages are built, and only for
					// a nonzero pubid when the arguments do not set Push.
					int pubId = data.getInt("pubid", 0);
					boolean Push = data.getBoolean("Push", false);
					if ( pubId != 0 && !Push ) {
						updatePopupCoupon( pubId );	
					}
				
				} catch (JSONException e) {
					// A malformed entry stops the loop before setAdapter, so none of the pages
					// built so far reach the pager, and the fetch error is shown.
					e.printStackTrace();

					showGetCouponErrors();				
				} catch( Exception e ) {
					// Other exceptions, such as NumberFormatException from a color string, are
					// only printed and show no alert.
					e.printStackTrace();
				}
				
				//	ポップアップクーポンのIDを初期値に戻す
				getMMApplication().setting.popupCouponId = 0;
			}
		},  new ApiResponseHandler.OnFailureListener() {
			
			@Override
			public void onFailure() {
				// A transport failure shows the fetch error; no pages are built.
				showGetCouponErrors();				
			}
		}));
	}

	/**
	 * Reports the popup coupon's pubid with U11. Success is only logged, a failure shows the same
	 * alert as a failed coupon fetch, and no network returns silently.
	 */
	private void updatePopupCoupon( int pubid ) {
		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		params.put("id", new DeviceUuidFactory( getActivity().getApplicationContext() ).getDeviceUuid());
		params.put("pubid", pubid );

		NetworkAPI api = NetworkAPI.sharedInstance( getActivity() );
		if ( !api._networkStatus ){
			return;
		}

		api.get("U11", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
			@Override
			public void onJsonObject(JSONObject json) {
				try {
					Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());
				} catch ( Exception e ){
					e.printStackTrace();
				}
			}
		},  new ApiResponseHandler.OnFailureListener() {
			@Override
			public void onFailure() {
				showGetCouponErrors();
			}
		}));		
	}

	private void showGetCouponErrors() {
		showAlert( "エラーが発生しました",
				"クーポン情報を取得できませんでした。申し訳ございませんが再度お試しください。",
				"確認");	
	}

	/**
	 * Confirmation for a coupon that needs no code; the use action is on the negative button and
	 * cancel on the positive one. Only the use action changes state: it stores imageView as the
	 * stamp target, hides the button, scrolls the page to its top and calls useCoupon without a
	 * code.
	 */
	private void confirm( final String message, final String couponId, final ImageView imageView, final TextView useButton, final ScrollView scrollView ) {

		new AlertDialog.Builder( getActivity() )
		.setTitle("クーポンを使用")
		.setMessage( message )
		.setNegativeButton("使用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				//	クーポンの使用処理
				mUsedImageView = imageView;
				// INVISIBLE keeps the button's space in the layout while blocking another tap
				// during the request. The offline and failure paths in useCoupon make it visible
				// again; a successful use leaves it hidden.
				useButton.setVisibility( View.INVISIBLE );
				scrollView.scrollTo(0, 0);
				useCoupon(couponId, useButton);
			}
		}).setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				//	クーポンの使用処理をキャンセル
			}
	    }).show();
	}
	
	/**
	 * Same flow as confirm, but collects a passcode from dialog_coupon_input and sends it as
	 * CouponCode.
	 */
	private void passCode(  final String message, final String couponId, final ImageView imageView, final TextView useButton, final ScrollView scrollView ) {
		FragmentActivity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder( activity );
		builder.setTitle( "クーポンを使用" );
	   	
	   	//	ダイアログに表示するView
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	final View view = inflater.inflate(R.layout.dialog_coupon_input,null );
		builder.setView( view );
		
	  	builder.setPositiveButton( "確認", new DialogInterface.OnClickListener( ){
			//	OKボタンのクリックリスナー
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//	ダイアログを閉じる
				dialog.dismiss();
				//	入力したパスコードを取得
				EditText passCode = (EditText)view.findViewById(R.id.editText); 
				// getText().toString() gives a non-null string, so an empty entry is still sent,
				// as an empty CouponCode.
				String code = passCode.getText().toString();
				
				//	クーポンの使用処理
				mUsedImageView = imageView;
				useButton.setVisibility( View.INVISIBLE );
				scrollView.scrollTo(0, 0);
				useCoupon(couponId, code, useButton);
			} 
		} );
		// キャンセルボタンのクリックリスナー
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  dialog.dismiss();
		      }
		});
	
		//	ダイアログを作り、表示
		final AlertDialog  alertDialog = builder.create();
		
		// The dialog is created before show so this listener can reach its window; focus on the
		// field then forces the soft keyboard visible.
		EditText edit = (EditText)view.findViewById(R.id.editText); 
		edit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					//	入力欄にフォーカスが来たらソフトキーボードを表示する
					alertDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
				}
			}
		} );
		alertDialog.show();
	}
	
	/**
	 * Overload used by confirm; the null code leaves CouponCode out of the request.
	 */
	private void useCoupon( final String couponId, final TextView useButton) {
		useCoupon( couponId, null, useButton );
	}

	/**
	 * Sends U10 for the coupon and branch. The caller has already hidden useButton; this method
	 * shows it again on the no-network, rejected, malformed-response and transport-failure paths.
	 */
	private void useCoupon( final String couponId, String code, final TextView useButton) {
		final Bundle data = this.getArguments();

		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		params.put("id", new DeviceUuidFactory( getActivity().getApplicationContext() ).getDeviceUuid());
		params.put("bid", data.getString("branchId"));
		params.put("CouponId", couponId );
		if ( code != null ) {
			params.put("CouponCode", code );
		}

		NetworkAPI api = NetworkAPI.sharedInstance( getActivity() );
		if ( !api._networkStatus ){
			useButton.setVisibility( View.VISIBLE );
			return;
		}

		api.get("U10", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

			@Override
			public void onJsonObject(JSONObject json) {				
				try {
					Log.d(TAG, "U07 onApiRequestSuccess json=" + json.toString());
					
					// Update 1 means the use was accepted: the stamp URL is downloaded and the
					// button stays hidden. Any other value restores the button and shows the
					// server's Error text if present, otherwise a generic message.
					int update = json.getInt("Update");
					if ( update == 1 ) {
						String usedImage = json.getString("UsedImage");
						Log.d( TAG, "UsedImage:" + usedImage );

						ImageDownloadTask task = new ImageDownloadTask( CouponView.this.getActivity(), mOnUseImageCompleteListener);
						task.execute( usedImage );									
					}
					else {
						useButton.setVisibility( View.VISIBLE );
						String errMessage = "申し訳ございませんが再度お試しください。";
						if ( json.has("Error") ) {
							errMessage = json.getString("Error");
						}
						showUseCouponError( errMessage );
					}
				} catch (JSONException e) {
					// A missing Update, or a missing UsedImage after Update 1, lands here,
					// restores the button and shows the generic message.
					useButton.setVisibility( View.VISIBLE );
					showUseCouponError( "申し訳ございませんが再度お試しください。" );
				} catch ( Exception e ){
					// Other exceptions are only printed, and the button stays hidden.
					e.printStackTrace();
				}
			}
		},  new ApiResponseHandler.OnFailureListener() {
			@Override
			public void onFailure() {
				useButton.setVisibility( View.VISIBLE );
				showUseCouponError( "申し訳ございませんが再度お試しください。" );
			}
		}));		
	}

	/**
	 * Shared by every use request. A null bitmap, or no stored view, leaves the screen unchanged,
	 * with the use button still hidden.
	 */
	public ImageDownloadTask.OnDownloadCompleteListener mOnUseImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {

		@Override
		public void onDownloadComplete( Bitmap bm ){
			if ( bm != null ) {
				if ( mUsedImageView != null ) {
					mUsedImageView.setImageBitmap( bm );
					mUsedImageView.setVisibility( View.VISIBLE );
				}
			}
		}
		
	};

	private void showUseCouponError( String err ) {
		showAlert( "エラーが発生しました", err, "確認");	
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	/**
	 * Carries one page's coupon id and views so the shared dialogs act on that page. buttonFlag 1
	 * goes to confirm and any other value to the passcode dialog; flag 0 never gets here because
	 * its button is hidden.
	 */
	private class OnUseBtnClickListener implements View.OnClickListener {
		String couponId;
		ImageView imageView;
		TextView useButton;
		public int buttonFlag;
		ScrollView scrollView;

		@Override
		public void onClick(View v) {
			if ( buttonFlag == 1 ) {
				confirm("使用してよろしいですか？",couponId,imageView,useButton,scrollView );		
			} else {
				passCode("承認番号を入力してください", couponId,imageView,useButton,scrollView );				
			}
		}
	}
	
	/**
	 * Serves prebuilt pages. instantiateItem adds the stored view and returns that same view as
	 * the page key, so isViewFromObject can compare by identity. destroyItem only detaches the
	 * view, which stays in the list and can be added again.
	 */
	public class MMViewPagerAdapter extends PagerAdapter {

		// 界面列表
		private List<View> mListViews;

		MMViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是界面的集合s
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			container.addView(mListViews.get(position), 0);// 添加页卡
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回界面的个数
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	private class NavigationPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Marks the dot at the selected position focused and the dots at other indices unfocused;
		 * page positions equal dot indices because dots were filled in page order.
		 */
		@Override
		public void onPageSelected(int arg0) {
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[arg0]
						.setBackgroundResource(R.drawable.page_indicator_focused);
				if (arg0 != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
			}
		}
	}

	/**
	 * Parses one coupon entry, using a default for each absent key. Present values are read with
	 * the strict getters, so a non-numeric UseTimes, ButtonFlag or CouponImageFlag throws
	 * JSONException.
	 */
	private static class CouponDetail {
		private int mBackColor;
		private int mTextColor;
		private int mTitleTextColor;
		private int mTitleBackColor;
		private String mCouponId;
		private String mBadgeImageUrl;
		private String mCouponTitle;
		private boolean mCouponImageFlag;
		private String mCouponImageUrl;
		private String mCouponBody;
		private String mGuide;
		private int mUseTimes;
		private int mButtonFlag;
		private String mButtonName;
		private String mExpire;

		public CouponDetail( JSONObject json ) throws JSONException {
			mCouponId = getJsonString( json, "CouponId", null );
			// Colors are six hex digits, with or without '#'; subtracting 0x01000000 wraps to an
			// opaque ARGB int. For example, "#336699" gives 0x336699 - 0x1000000 = 0xFF336699, and
			// the default "ffffff" gives -1, opaque white. Eight digits above 7FFFFFFF make
			// parseInt throw NumberFormatException.
			mBackColor = Integer.parseInt( getJsonString( json, "BackColor", "ffffff" ).replace("#", ""), 16) - 0x01000000;
			mTextColor = Integer.parseInt( getJsonString( json, "TextColor", "ffffff" ).replace("#", ""), 16) - 0x01000000;
			mTitleTextColor = Integer.parseInt( getJsonString( json, "TitleTextColor", "ffffff" ).replace("#", ""), 16) - 0x01000000;
			mTitleBackColor = Integer.parseInt( getJsonString( json, "TitleBackColor", "ffffff" ).replace("#", ""), 16) - 0x01000000;
			mBadgeImageUrl = getJsonString( json, "BadgeImageUrl", null );
			mCouponTitle = getJsonString( json, "CouponTitle", "クーポン名" );
			mCouponImageFlag = (getJsonInt( json, "CouponImageFlag", 0 ) == 1);
			mCouponImageUrl = getJsonString( json, "CouponImageUrl", null );
			mCouponBody = getJsonString( json, "CouponBody", "クーポン本文" );
			mGuide = getJsonString( json, "Guide", "利用条件" );
			// Unlike Guide, a missing Expiry defaults to the empty string, which hides the expiry
			// row.
			mExpire = getJsonString( json, "Expiry", "" );
			mUseTimes = getJsonInt( json, "UseTimes", 0 );
			// A missing ButtonFlag means 0, which hides the use controls.
			mButtonFlag = getJsonInt( json, "ButtonFlag", 0 );
			mButtonName = getJsonString( json, "ButtonName", "使用する" );
		}

		public String getCouponId() { return mCouponId; }
		public int getBackColor() { return mBackColor; }
		public int getTextColor() { return mTextColor; }
		public int getTitleTextColor() { return mTitleTextColor; }
		public int getTitleBackColor() { return mTitleBackColor; }
		public String getBadgeImageUrl() { return	mBadgeImageUrl; }
		public String getCouponTitle() { return	mCouponTitle; }
		public boolean isCouponImageFlag() { return	mCouponImageFlag; }
		public String getCouponImageUrl() { return	mCouponImageUrl; }
		public String getCouponBody() { return mCouponBody; }
		public String getGuide() { return mGuide; }
		public String getExpire() { return mExpire; };
		public int getUseTimes() { return mUseTimes; }
		public int getButtonFlag() { return mButtonFlag; }
		public String getButtonName() { return mButtonName; }
		
		/**
		 * Returns v only when the key is absent; a present key is always read with getString.
		 */
		private String getJsonString( JSONObject json, String key, String v ) throws JSONException {
			return json.has(key) ? json.getString(key) : v;
		}
		private int getJsonInt( JSONObject json, String key, int v ) throws JSONException {
			return json.has(key) ? json.getInt(key) : v;
		}
	}
}
