/*
 * Home screen fragment that shows a grid of menu buttons, a news row and a slideshow of main
 * images. onCreate reads the button bitmaps and texts from the design settings and app files.
 * onCreateView then wires the views and requests the slide list. After settings load,
 * onSettingLoaded either asks the activity to refresh the home images or runs
 * afterHomeImagesCheck, which may open a coupon screen or request the access reward shown in a
 * dialog. The slideshow shares its position, size and Handler between an auto-advance Runnable and
 * a fling/tap gesture listener. Lifecycle callbacks stop and restart that Handler.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DesignSetting;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.FontFitTextView;
import com.ralvotro.cozycozy.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button slots are fixed at six; the i-th top menu entry from the design settings is bound to the
 * i-th id in each of the four id arrays.
 */
public class HomeView extends BaseFragment {

	private final static String TAG = "HomeView";
	
	/**
	 * ホームボタンの背景のIDのリスト
	 */
	private final static int[] HomeBacksID = {
		R.id.home_button_back_0,
		R.id.home_button_back_1,
		R.id.home_button_back_2,
		R.id.home_button_back_3,
		R.id.home_button_back_4,
		R.id.home_button_back_5};
	
	/**
	 * ホームボタンのID リスト
	 */
	private final static int[] HomeButtonsID = {
		R.id.home_button_0,
		R.id.home_button_1,
		R.id.home_button_2,
		R.id.home_button_3,
		R.id.home_button_4,
		R.id.home_button_5};

	/**
	 * ホームボタンのテキストのIDのリスト
	 */
	private final static int[] HomeTextsID = {
		R.id.home_text_0,
		R.id.home_text_1,
		R.id.home_text_2,
		R.id.home_text_3,
		R.id.home_text_4,
		R.id.home_text_5};
	
	/**
	 * ホームボタンのバッヂのIDのリスト
	 */
	private final static int[] HomeBudgesID = {
		R.id.home_budge_0,
		R.id.home_budge_1,
		R.id.home_budge_2,
		R.id.home_budge_3,
		R.id.home_budge_4,
		R.id.home_budge_5};
	
	/**
	 * Set in onCreateView and cleared in onDestroyView, so they are only valid while the fragment
	 * has a view.
	 */
	private ImageView imageView_whatsnews;
	private ImageView newbadge;
	private TextView textView_newsTitle;
	FrameLayout newsLayout;

    //スライドゾーン
	private ArrayList<String> mSlideImageUrl;
	private ViewFlipper mFlipper;
	/**
	 * Number of slides in the last slide response; the auto-advance, fling handling and dot
	 * drawing all use it as the wrap limit.
	 */
	private int mSlideImageSize = 0;
	/**
	 * Index of the visible slide, kept in 0..mSlideImageSize-1 so it also indexes mSlideImageUrl
	 * and mFlipperDots.
	 */
	private int mSlideImagePos = 0;
	/**
	 * Interval in milliseconds; the response replaces it with SlideSpeed seconds times 1000, e.g.
	 * 3 becomes 3000.
	 */
	private long mFlipSpeed = 2000;
	/**
	 * One indicator dot per slide, rebuilt on each multi-slide response.
	 */
	private ImageView[] mFlipperDots;
	private LinearLayout mViewPoints;
	/**
	 * Stays null until a response with more than one slide creates it; lifecycle methods check for
	 * null before using it.
	 */
	private Handler mFlipperHandler;
	private GestureDetector mGestureDetector;

	/**
	 * ホームボタンのBitmap リスト
	 * これはボタンの画像ファイル名の数と一致するはず
	 */
	private Bitmap[] mHomeButtonBitmaps = null;
	/**
	 * ホームボタンの文字列 リスト
	 * これはボタンの画像ファイル名の数と一致するはず
	 */
	private String[] mHomeButtonTexts = null;

	/**
	 * Root of the inflated layout; the slide response checks it for null because the view can be
	 * destroyed before the response arrives.
	 */
	private View view;

	/**
	 * Bitmaps are loaded here, before any view exists, so onCreateView and setMainMenu can bind
	 * them straight away; they survive view recreation until onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		loadTopImages();
		loadHomeButton();

		mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);
	}

	@Override
	public void onDestroy() {
		// Button bitmaps live for the whole fragment, not per view, so they are recycled only here
		// or when updateImages reloads them.
		disposeHomeButtonBitmap();
        super.onDestroy();
	}

	/**
	 * Recycles every non-null button bitmap and then drops the array, because loadHomeButton only
	 * reloads when the array is null.
	 */
	private void disposeHomeButtonBitmap() {
		if (mHomeButtonBitmaps != null){
			final int length = mHomeButtonBitmaps.length;
			for (int i = 0; i<length; i++){
				if (mHomeButtonBitmaps[i] != null){
					mHomeButtonBitmaps[i].recycle();
					mHomeButtonBitmaps[i] = null;
				}
			}
			mHomeButtonBitmaps = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		Log.d(TAG, "onCreateView");
		Log.d( "CHECK", "HomeView onCreateView" );

		super.setTitle(Constants.HEADER_TITLE_IMAGE, "", null);

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		this.view = inflater.inflate(R.layout.home, parent, false);

		//上部TOPイメージ背景設定.
		final ImageView imageView = (ImageView) view.findViewById(R.id.imageBG);
		// With no top image the view is made INVISIBLE rather than GONE, so the layout keeps its
		// space.
		if ( mTopImageBitmap != null ) {
			imageView.setImageBitmap(mTopImageBitmap);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}

		//ニュース背景設定
		imageView_whatsnews = (ImageView) view.findViewById(R.id.imageView_whatsnews);
		// Without a custom news icon, the default one is tinted with the configured icon colour.
		if(this.mNewsIconBitmap != null){
			imageView_whatsnews.setImageBitmap(this.mNewsIconBitmap);
		}else{
			imageView_whatsnews.setColorFilter(getMMApplication().setting.iconColor);
		}
		newbadge = (ImageView) view.findViewById(R.id.imageView_newbadge);
		textView_newsTitle = (TextView) view.findViewById(R.id.textView_newsTitle);

    	//スライド初期化
		mFlipper = (ViewFlipper)view.findViewById(R.id.flipper);
    	// The flipper stays hidden until a response with more than one slide arrives. Clearing the
    	// handler makes that response create a new Handler.
    	mFlipper.setVisibility(View.INVISIBLE);
    	mFlipperHandler = null;

    	//ニュースタイトル領域を設定
        newsLayout = (FrameLayout)view.findViewById(R.id.news_framelayout);

		// Order matters: getNews needs the news views found above, and setMainMenu needs the
		// bitmaps from onCreate. setMainMenu also assigns mViewPoints, which the slide response
		// fills with dots.
		getNews();
		getMainImages();
		setMainMenu();
		setupSideMenu();

		((MainActivity)getActivity()).selectBottomTab( R.id.buttonHome );
		((MainActivity)getActivity()).checkSetting();
		return this.view;
	}

	/**
	 * Makes one of three choices: nothing while a beacon screen is showing; a jump to the coupon
	 * screen when popupCouponId is nonzero, e.g. 42 opens pubid 42 with branchId "0"; otherwise
	 * the access reward request, badge refresh and side menu setup.
	 */
	private void afterHomeImagesCheck() {
		//個別クーポン画面IDのチェック
		final int couponId = getMMApplication().setting.popupCouponId;
		Log.d(TAG,"個別クーポン画面 ID:" + couponId);
		if( getMMApplication().isBeaconViewing ){
			Log.d(TAG,"ビーコン表示中");
			//ビーコン画面が表示中の場合は何もしない.
		}else if (couponId != 0){
			//個別クーポン画面へ遷移
			Log.d(TAG,"個別クーポン画面へ遷移");
			Bundle args = new Bundle();
			args.putInt("screenId",  Screen.HomeCoupon);
			args.putInt("pubid",  couponId);
			args.putString("branchId", "0");
			((MainActivity)getActivity()).changeScreen(args);
		}else{
			updateAccessUnit(getMMApplication().setting.unitFlag);
			setTalkCount();
			setupSideMenu();
		}
	}

	/**
	 * Called to reload images; dispose must run before loadHomeButton, otherwise the non-null
	 * array would make loadHomeButton skip and keep the recycled bitmaps.
	 */
	public void updateImages() {
		loadTopImages();
		disposeHomeButtonBitmap();
		loadHomeButton();
        setMainMenu();
	}

	/**
	 * アクセス時の付与単位(ポイント/スタンプ)を取得し、
	 * 付与があった場合はダイアログで表示します.
	 *
	 */
	public void updateAccessUnit(final String appAccessUnitType) {
		final String tag = "updateAccessUnit";
		Log.d(TAG, tag + "=" + appAccessUnitType);
        RequestParams params = new RequestParams();
    	try {
			params.put("s", "12800");
			params.put("os", "Android");
	        final DeviceUuidFactory uuid = new DeviceUuidFactory(getActivity().getApplicationContext());
			params.put("id", uuid.getDeviceUuid());
			params.put("tp", appAccessUnitType);
		} catch (Exception e) {
			return;
		}

        final NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if ( ! api._networkStatus ) {
        	return;
        }
		api.get("U02", params,
				createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
					@Override
					public void onJsonObject(JSONObject json) {
						try {
							Log.d(TAG,"updateAccessUnit onSuccess(int statusCode, Header[] headers, JSONObject json)");
							int layoutId;
							// unitFlag "1" picks the point layout; any other value picks the stamp
							// layout.
							if (getMMApplication().setting.unitFlag.equals("1")){
								layoutId = R.layout.loginview_point;
							}else{
								layoutId = R.layout.loginview_stamp;
							}

							final View convertView = View.inflate(getActivity(),
									layoutId, null);

							final String un = getMMApplication().setting.unitName;
							((TextView)convertView.findViewById(R.id.loinViewGetLbl)).setText(un + "ゲット");
							((TextView)convertView.findViewById(R.id.loginViewOwnLbl1)).setText("所持" + un);

							final View viewTopHeader = convertView.findViewById(R.id.login_header);
							if ( viewTopHeader != null ) {
								viewTopHeader.setBackgroundColor(getMMApplication().setting.headerColor);
							}

							int unit;
							int total;

							if (json.has("StampSheet")){
								 unit = json.getInt("StampSheet");
							}
							// A missing GetUnit or TotalUnit key throws JSONException, which is
							// caught below, so no dialog appears.
							unit = json.getInt("GetUnit"); // 取得数
							total = json.getInt("TotalUnit"); // 合計

							Log.d(TAG, "getUnit=" + unit);
							Log.d(TAG, "totalUnit=" + total);

							// Zero gained units means nothing to report; the inflated view is
							// dropped and no dialog is shown, e.g. GetUnit 0 with TotalUnit 40.
							if (unit == 0) {
								return;
							}

							((TextView) convertView.findViewById(R.id.loginViewGet)).setText(String.valueOf(unit));
							((TextView) convertView.findViewById(R.id.loginViewOwn)).setText(String.valueOf(total));

							final int textColor = getMMApplication().setting.textColor;
							final int headerTextColor = getMMApplication().setting.headerTextColor;
							((ImageView) convertView.findViewById(R.id.login_icon)).setColorFilter(headerTextColor);
							((TextView) convertView.findViewById( R.id.titleText)).setTextColor(headerTextColor);
							((TextView) convertView.findViewById(R.id.loginViewGet)).setTextColor(textColor);

							// Both buttons receive this dialog so they can dismiss it; only OK
							// then navigates.
							final Dialog dialog = new Dialog(getActivity(), R.style.dialog);

							View closeButton = convertView.findViewById(R.id.loginViewCloseBtn);
							closeButton.setOnClickListener(new OnLoginViewCloseButtonClickListener(dialog));
							((MMButton)closeButton).setBackgroundColor(getMMApplication().setting.buttonColor);
							((MMButton)closeButton).setTextColor(getMMApplication().setting.buttonTextColor);

							View okButton = convertView.findViewById(R.id.loginViewOkBtn);
							okButton.setOnClickListener(new OnLoginViewOkButtonClickListener(dialog));
							((MMButton)okButton).setBackgroundColor(getMMApplication().setting.buttonColor);
							((MMButton)okButton).setTextColor(getMMApplication().setting.buttonTextColor);

							dialog.setContentView(convertView);
							dialog.show();

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, new ApiResponseHandler.OnFailureListener() {
					// A failed request is ignored, with no dialog and no alert.
					@Override
					public void onFailure() {
					}}));
	}

	/**
	 * Refreshes only the unread-count badges, for the menus of type 11. The count is capped at 999
	 * and the text shrinks with its digits: 5 gives size 20, 42 gives 17, 150 gives 14, and 1500
	 * is shown as 999 at 14.
	 */
	private void setTalkCount(){

		final MMApplication app = getMMApplication();

		Iterator<DesignSetting.MenuDescription> iterator = app.designSetting.getTopMenuIterator();

		int i = 0;
		int count = app.setting.talkUnreadCount;
		if(999 < count){
			count = 999;
		}
		float countSize = 20.0f;
		if(99 < count){
			countSize = 14.0f;
		}else if(9 < count){
			countSize = 17.0f;
		}
		while(iterator.hasNext()){

			final DesignSetting.MenuDescription menu = iterator.next();

			//各ボタンの要素を選択
			TextView budgeView = (TextView) view.findViewById(HomeBudgesID[i]);
			// A zero count hides the badge even on a type 11 menu.
			if(menu.getType() == 11 && 0 < count ){
				budgeView.setVisibility(View.VISIBLE);
				budgeView.setText(""+count);
				budgeView.setTextSize(countSize);
			}else{
				budgeView.setVisibility(View.INVISIBLE);
			}

			i++;
		}
	}

	/**
	 * Binds each top menu entry to its slot: background, badge, button image, click action and
	 * label. Unlike setTalkCount, a missing background bitmap hides both the background and the
	 * badge, whatever the count.
	 */
	private void setMainMenu(){
		final MMApplication app = getMMApplication();
		Iterator<DesignSetting.MenuDescription> iterator = app.designSetting.getTopMenuIterator();
		int count = app.setting.talkUnreadCount;
		final int menuTextColor = app.designSetting.getMainMenuTextColor();
		final int menuTextShadowColor = app.designSetting.getMainMenuTextShadowColor();
		final Bitmap backBitmap = app.designSetting.getMainMenuBackBitmap();

		if(999 < count){
			count = 999;
		}
		float countSize = 20.0f;
		if(99 < count){
			countSize = 14.0f;
		}else if(9 < count){
			countSize = 17.0f;
		}

		int i = 0;
		while(iterator.hasNext()){

			final DesignSetting.MenuDescription menu = iterator.next();

			//各ボタンの要素を選択
			ImageView backView = (ImageView) view.findViewById(HomeBacksID[i]);
			TextView budgeView = (TextView) view.findViewById(HomeBudgesID[i]);

			if(backBitmap != null){
				backView.setImageBitmap(backBitmap);

				//バッヂは表示するか？
				if(menu.getType() == 11 && 0 < count ){
					budgeView.setVisibility(View.VISIBLE);
					budgeView.setText(""+count);
					budgeView.setTextSize(countSize);
				}else{
					budgeView.setVisibility(View.INVISIBLE);
				}
			}else{
				backView.setVisibility(View.INVISIBLE);
				budgeView.setVisibility(View.INVISIBLE);
			}

			//ボタンの画像を設定
			ImageView buttonView = (ImageView) view.findViewById(HomeButtonsID[i]);
			// The tag records the slot index; the click listener captures this iteration's menu,
			// so each button opens its own entry.
			buttonView.setTag(Integer.valueOf(i));
			buttonView.setOnTouchListener(new SimulateButtonClick());
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).openMenu(menu);
				}
			});
			// An entry whose file failed to load is null here, which leaves the button without an
			// image.
			buttonView.setImageBitmap(mHomeButtonBitmaps[i]);
			buttonView.setVisibility(View.VISIBLE);
			buttonView.invalidate();

			//ボタンの文字列表示
			FontFitTextView textView = (FontFitTextView) view.findViewById(HomeTextsID[i]);
			textView.setText(mHomeButtonTexts[i]);
			textView.setTextColor(menuTextColor);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setVisibility(View.VISIBLE);
			textView.invalidate();

			//スライドゾーンのドット格納領域を設定
            mViewPoints = (LinearLayout) view.findViewById(R.id.indexViewGroup);

            // A shadow colour of -1 means no shadow is applied.
            if(menuTextShadowColor != -1){
            	textView.setShadowLayer(1.2f, 1.2f, 1.2f, menuTextShadowColor); // 影をつける
            }

            i++;
		}
	}

	/**
	 * imageReadFlag 0 means the home images must be refreshed first; the activity then rebuilds
	 * the home, and the new home runs the checks in afterHomeImagesCheck.
	 */
	public void onSettingLoaded() {
		Log.d( "CHECK", "HomeView onSettingLoaded" );
		// While the images are refreshed, this home is replaced; the home shown after them makes
		// the checks.
		if ( isNeedHomeImageUpdate() ) {
			Log.d( "CHECK", "HomeView updateHomeImages" );
			((MainActivity)getActivity()).updateHomeImages();
			return;
		}

		afterHomeImagesCheck();
	}

	/**
	 * True only when imageReadFlag is exactly 0; any other value counts as images already read.
	 */
	private boolean isNeedHomeImageUpdate() {
		if ( getMMApplication().setting.imageReadFlag == 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * The drawer is shown and enabled only when the design settings ask for a side menu; it runs
	 * at view creation and again after the setting checks.
	 */
	private void setupSideMenu() {
		MainActivity activity = ((MainActivity)getActivity());
		if ( getMMApplication().designSetting.isSideMenu() ) {
			activity.setDrawerMenuVisible(View.VISIBLE);
			activity.setDrawerMenuEnabled(true);
			activity.setupSideMenuContents();
		} else {
			activity.setDrawerMenuVisible(View.INVISIBLE);
			activity.setDrawerMenuEnabled(false);
		}
     }

	/**
	 * Dismisses the reward dialog, then opens the point screen when unitFlag is "1" and the stamp
	 * screen otherwise.
	 */
	private class OnLoginViewOkButtonClickListener implements View.OnClickListener {

		private Dialog _parent;

		public OnLoginViewOkButtonClickListener(Dialog parent) {
			_parent = parent;
		}

		@Override
		public void onClick(View view) {
			_parent.dismiss();
			Bundle args = new Bundle();
			if (getMMApplication().setting.unitFlag.equals("1")){
				args.putInt("screenId",  Screen.HomePoint);
			}else{
				args.putInt("screenId",  Screen.HomeStamp);
			}
			((MainActivity)getActivity()).changeScreen(args);
		}
	}

	/**
	 * Only dismisses the reward dialog, with no navigation.
	 */
	private class OnLoginViewCloseButtonClickListener implements android.view.View.OnClickListener {

		private Dialog _parent;

		public OnLoginViewCloseButtonClickListener(Dialog parent) {
			_parent = parent;
		}

		@Override
		public void onClick(View view) {
			_parent.dismiss();
		}
	}

	/**
	 * Hides the drawer so screens shown after home don't keep it. It also stops the slideshow and
	 * drops view references, but keeps the button bitmaps for a later view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG,"onDestroyView");

		((MainActivity)getActivity()).setDrawerMenuVisible(View.INVISIBLE);
		((MainActivity)getActivity()).setDrawerMenuEnabled(false);

		// Callbacks are removed before the handler is dropped; otherwise a pending tick would run
		// after the flipper is gone.
		if ( mFlipperHandler != null)  {
			mFlipperHandler.removeCallbacks(mFlipperRunnable);
			mFlipperHandler = null;
		}

		if (mFlipper != null) {
			mFlipper = null;
		}

		this.imageView_whatsnews=null;
		this.newbadge=null;
		this.textView_newsTitle=null;
		this.newsLayout=null;
		this.view=null;
		Log.d(TAG,"onDestroyView done.");
	}

	@Override
	public void onStart() {
		Log.d(TAG,"onStart");
		super.onStart();
	}

	/**
	 * Shows the new badge while informationRead is 0. A tap hides it, sets informationRead to 1 in
	 * the in-memory settings and opens the news screen.
	 */
	private void getNews(){
		if(this.getMMApplication().setting.informationRead == 0){
			this.newbadge.setVisibility(View.VISIBLE);
		}else{
			this.newbadge.setVisibility(View.INVISIBLE);
		}
		this.textView_newsTitle.setText(this.getMMApplication().setting.informationTitle);
		this.newsLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
				    Bundle args = new Bundle();
				    args.putInt("screenId",  Screen.HomeNews);

				    newbadge.setVisibility(View.INVISIBLE);
				    getMMApplication().setting.informationRead = 1;
				    ((MainActivity)getActivity()).changeScreen(Screen.HomeNews, args);
	            }
	        });
		this.newsLayout.setClickable(true);
	}

	/**
	 * Requests "A33" and reads SlideSpeed and MainImage. With more than one image it fills the
	 * flipper and starts auto-advance; with exactly one it shows a single tappable image; with
	 * none, or with no view, it does nothing.
	 */
	private void getMainImages(){
		Log.d(TAG, "getMainImages");
		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		final DeviceUuidFactory uuid = new DeviceUuidFactory(
				getActivity().getApplicationContext());
		params.put("id", uuid.getDeviceUuid());
        final NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if ( ! api._networkStatus ) {
        	return;
        }

		api.get("A33", params,
				createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

					@Override
					public void onJsonObject(JSONObject json) {
						Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONArray images)");
						try {
							mFlipSpeed = json.getInt("SlideSpeed") *1000;
							JSONArray imageArray = json.getJSONArray("MainImage");
							mSlideImageSize = imageArray.length();
							// Guards against a response that arrives after onDestroyView has
							// cleared the view.
							if (mSlideImageSize > 0 && view != null){
					        	final ImageView sigleSlideView = ((ImageView)view.findViewById(R.id.sigle_slide));
					        	if(mSlideImageSize > 1){
					        		sigleSlideView.setVisibility(View.INVISIBLE);
					        		mFlipper.setVisibility(View.VISIBLE);
									// Existing slides and dots are cleared first, so a repeated
									// response doesn't duplicate them.
									mFlipperDots = new ImageView[mSlideImageSize];
									mViewPoints.removeAllViews();
					        		mFlipper.removeAllViews();
					        		mSlideImageUrl = new ArrayList<String>();

									for (int i = 0; i < mSlideImageSize; i++) {
										final JSONObject imageJson = imageArray.getJSONObject(i);
										final View layout = View.inflate(getActivity(),
												R.layout.slide_item, null);

										final ImageView slideImage =
												(ImageView) layout.findViewById(R.id.slide_image);

										// The URL list, the flipper children and the dots are
										// filled in the same order, so mSlideImagePos indexes all
										// three.
										mSlideImageUrl.add(imageJson.getString("Url"));
										final Uri uri = Uri.parse(imageJson.getString("Image"));
										Picasso.with(getActivity())
												.load(uri)
												.placeholder(R.drawable.loading_spinner)
												.into(slideImage);

										mFlipper.addView(layout);

										ImageView imageView = new ImageView(getActivity());
							            // Each dot is 10 by 10 pixels with 5-pixel margins at the
							            // left and right.
							            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(5 * 2,  5 * 2);
							            lp.setMargins(5, 0, 5, 0);
							            imageView.setLayoutParams(lp);
							            mFlipperDots[i] = imageView;
							            if (i == 0) {
							                mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_focused);
							            } else {
							                mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
							            }
							            mViewPoints.addView(mFlipperDots[i]);
									}


									mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
												R.anim.slide_in_right));
									mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
												R.anim.slide_out_left));

									//スライドのコントロール設定
									mFlipper.setOnTouchListener(mFlipperTouchListener);
									// Restarts from slide 0 and cancels any pending tick from an
									// earlier response, so only one auto-advance chain is
									// scheduled.
									mSlideImagePos = 0;
									if(mFlipperHandler != null){
										//存在している場合は前のハンドラをリセット
										mFlipperHandler.removeCallbacks(mFlipperRunnable);
									}else{
										mFlipperHandler = new Handler();
									}
									mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);
				        		}else{
					        		// A single image uses the separate view, starts no timer and
					        		// builds no dots.
					        		mFlipper.setVisibility(View.GONE);
					        		if (sigleSlideView != null){
						        		final JSONObject imageJson = imageArray.getJSONObject(0);
		        						final Uri uri = Uri.parse(imageJson.getString("Image"));
		        						sigleSlideView.setVisibility(View.VISIBLE);
		        						final String linkUrl = imageArray.getJSONObject(0).getString("Url");
		        						sigleSlideView.setOnClickListener(new View.OnClickListener() {
		        				            @Override
		        				            public void onClick(View v) {
		        				                // A null or empty link makes the tap do nothing.
		        				                if(linkUrl != null && !linkUrl.equals("")){
		                							final Bundle args = new Bundle();
		                							args.putString("url", linkUrl);
		                							args.putInt("screenId",  Screen.HomeWeb);
		        									((MainActivity)getActivity()).changeScreen(Screen.HomeWeb, args);
		        				                }
		        				            }
		        				        });
		        						Picasso.with(getActivity())
		        								.load(uri)
		        								.placeholder(R.drawable.loading_spinner)
		        								.into(sigleSlideView);
					        		}
				        		}
							}
						} catch (JSONException e) {
							//エラー
							showGetMainImagesErrors();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new ApiResponseHandler.OnFailureListener() {

					@Override
					public void onFailure() {
						//エラー
						showGetMainImagesErrors();
					}
				}));
	}

	private void showGetMainImagesErrors() {
		showAlert("エラーが発生しました",
				"メイン画像を取得できませんでした。申し訳ございませんが再度お試しください。",
				"確認");
	}

	/**
	 * Returns true for every event so the gesture detector receives the whole down/move/up
	 * sequence, which it needs to detect flings and taps.
	 */
	private View.OnTouchListener mFlipperTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			HomeView.this.mGestureDetector.onTouchEvent(event);
			return true;
		}
	};

	/**
	 * Advances one slide and wraps the position, e.g. with 3 slides 0, 1, 2, 0. It then refreshes
	 * the dots and reschedules itself; removing first keeps a single pending tick.
	 */
	private Runnable mFlipperRunnable = new Runnable() {
		@Override
		public void run() {
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_in_right));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_out_left));
			mFlipper.showNext();
			mSlideImagePos++;
			if (mSlideImagePos >= mSlideImageSize) {
				mSlideImagePos = 0;
			}
			showFlipperDots();
			mFlipperHandler.removeCallbacks(this);
			mFlipperHandler.postDelayed(this, mFlipSpeed);
		}
	};

	/**
	 * Loads only when the array is null; the number of slots comes from the design settings. Each
	 * image is decoded from an app-private file, and an IOException leaves that slot null while
	 * its text is still set.
	 */
	private void loadHomeButton() {

		if (mHomeButtonBitmaps == null) {
			final MMApplication app = getMMApplication();
			final int size = app.designSetting.getTopMenuSize();
			mHomeButtonBitmaps = new Bitmap[size];
			mHomeButtonTexts = new String[size];

			for (int i = 0; i < size; i++){

				//ボタンの文字列
				mHomeButtonTexts[i] = app.designSetting.getTopMenuText(i);

				//ボタンの画像を取得
				final String fileName = app.designSetting.getTopMenuImageFilename(i);
				try {
					final FileInputStream filein =
							getActivity().getApplicationContext().openFileInput(fileName);
					final Bitmap bitmap = BitmapFactory.decodeStream(filein);
					filein.close();
					mHomeButtonBitmaps[i] = bitmap;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * onDown returns true because GestureDetector delivers fling and tap events only after the
	 * down event is consumed.
	 */
	private GestureDetector.SimpleOnGestureListener mOnGestureListener =
			new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Only mostly horizontal flings count. A left-to-right drag goes back, e.g. position 0
			// of 4 wraps to 3; any other horizontal fling goes forward.
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (e1.getX() < e2.getX()) {
					mSlideImagePos--;
					if (mSlideImagePos < 0) {
						mSlideImagePos = mSlideImageSize - 1;
					}
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.slide_in_left));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
							android.R.anim.slide_out_right));
					mFlipper.showPrevious();
				} else {
					mSlideImagePos++;
					if (mSlideImagePos >= mSlideImageSize) {
						mSlideImagePos = 0;
					}
					mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
							R.anim.slide_in_right));
					mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
							R.anim.slide_out_left));
					mFlipper.showNext();
				}
				// The timer is restarted so auto-advance waits a full interval after a manual
				// swipe.
				mFlipperHandler.removeCallbacks(mFlipperRunnable);
				mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);

				showFlipperDots();
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		// Opens the current slide's link in the web screen, but only when the URL list holds that
		// index and the link is non-empty.
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mSlideImageUrl != null){
				if(mSlideImageUrl != null && mSlideImageUrl.size() > mSlideImagePos){
					final String linkUrl = mSlideImageUrl.get(mSlideImagePos);
	                if(linkUrl != null && !linkUrl.equals("")){
	        			final Bundle args = new Bundle();
	        			args.putString("url", linkUrl);
	        			args.putInt("screenId",  Screen.HomeWeb);
						((MainActivity)getActivity()).changeScreen(Screen.HomeWeb, args);
	                }
				}
			}
			return true;
		}
	};

	/**
	 * Marks the dot at mSlideImagePos as focused and every other dot as unfocused.
	 */
	private void showFlipperDots() {
        for (int i = 0; i < mSlideImageSize; i++) {
            if (i == mSlideImagePos) {
                mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
        }
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the auto-advance that onPause stopped, but only when a multi-slide show was set
		// up.
		if (mFlipperHandler != null && mSlideImageSize > 1) {
			mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);
		}
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mFlipperHandler != null) {
			mFlipperHandler.removeCallbacks(mFlipperRunnable);
		}
		Log.d(TAG, "onPause");
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	/**
	 * Darkens the touched image with a translucent black filter (alpha 100 of 255) on press and
	 * clears it on release. It returns false so the normal click listener still fires.
	 */
	public class SimulateButtonClick implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
				((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
			}else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
				((ImageView)view).setColorFilter(null);
			}
			return false;
		}
	}
}
