/*
 * Shows the member card screen: a WebView that renders member-card HTML with the point, visit and
 * purchase figures filled in, an optional barcode image, and buttons for point exchange and member
 * editing. Loading is chained: onCreateView calls getUnit, whose A15 response stores the three
 * figures and only then calls initMemberCard. initMemberCard renders cached HTML or downloads it,
 * shows the barcode, and asks A36 which parts to show and how large the card image is.
 * setupCardSize sets the card height once both the WebView width and the A36 card size are known,
 * in either order. The nested AsyncHttpRequest task downloads the card HTML and caches it in
 * shared preferences, and onPause drops the pending reference so that a late result is not
 * applied.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountView extends BaseFragment {
    private static final String TAG = "AccountView";

    private WebView mWebView;
    private MMButton mPointExchangeBtn;
    private MMButton mMemberEditBtn;
    /**
     * Pending card HTML download. requestMemberCardHtml sets it, and it is cleared when the
     * download completes or in onPause; onPostExecute applies a result only while it is non-null.
     */
    private AsyncHttpRequest mAsyncHttpRequest;
    private ImageView mBarcodeView;
    /**
     * Gates initBarcode; only initMemberCard sets it to true, just before calling initBarcode.
     */
    private boolean isNeedInitBarcode = false; 
    /**
     * Last system brightness, scaled to 0..1 by saveScreenBrightness; stays 0.5 until a read
     * succeeds.
     */
    private static float sScreenBrightness = 0.5f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.setTitle(Constants.HEADER_TITLE, "", null);
        
        // Reset on each view creation so values from an earlier view of this fragment are not
        // reused; -1 marks a figure not yet received from A15, and 0 marks a size not yet known.
        isNeedInitBarcode = false;
        mAsyncHttpRequest = null;
        mUnit = -1;
        mVisitCount = -1;
        mPurchasePrice = -1;

        mWebViewWidth = 0;
        mWebViewHeight = 0;
        mCardWidth = 0;
        mCardHeight = 0;

        View rootView = inflater.inflate(R.layout.account, container, false);

        mWebView = (WebView)rootView.findViewById(R.id.webMembersCard);
        mWebView.setVerticalScrollBarEnabled(false);
        WebSettings settings = mWebView.getSettings();
        // Serves the card page from the WebView cache when present and goes to the network only
        // otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Returning true consumes every touch, so the card page cannot be scrolled or tapped.
        mWebView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Fires on every layout pass, so the card height is recomputed whenever the WebView is
        // laid out; setupCardSize does nothing until A36 has supplied the card size.
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mWebViewWidth = mWebView.getWidth();
                mWebViewHeight = mWebView.getHeight();
                setupCardSize();
            }
        });

        mPointExchangeBtn = (MMButton)rootView.findViewById(R.id.pointExchangeBtn);
        Setting setting = this.getMMApplication().setting;
        // The button label is the configured unit name followed by a fixed suffix.
        mPointExchangeBtn.setText(setting.unitName + "交換");
        mPointExchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointExchangeCheck();

            }
        });

        mMemberEditBtn = (MMButton)rootView.findViewById(R.id.membereditBtn);
        mMemberEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScreen(Screen.AccountMemberEdit);
            }
        });

        mBarcodeView = (ImageView)rootView.findViewById(R.id.barcode);
        mBarcodeView.setVisibility(View.GONE);

        // Starts the A15, then initMemberCard, then A36 chain; the card is not loaded by this path
        // until A15 succeeds.
        getUnit();

        // The memberEdited flag is cleared before the dialog so that the dialog shows only once;
        // its positive button downloads the card HTML again.
        if(this.getMMApplication().setting.memberEdited) {
            this.getMMApplication().setting.memberEdited = false;

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setTitle("会員情報の登録・更新");
                builder.setMessage("会員情報を更新しました。");
                builder.setPositiveButton("確認", mOnMemberUpdate);
                builder.show();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }

        customizeViewColor( rootView, new int[]{ R.id.pointExchangeBtn, R.id.membereditBtn } );

        ((MainActivity)this.getActivity()).selectBottomTab(R.id.buttonAccount);

        return rootView;
    }

    /**
     * Downloads the card HTML again, which also replaces the cached copy.
     */
    private DialogInterface.OnClickListener mOnMemberUpdate =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    requestMemberCardHtml();
                }
            };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) is paired with clearing the reference; onPostExecute checks the reference,
        // so a task that still completes neither stores nor shows anything.
        if(mAsyncHttpRequest != null) {
            mAsyncHttpRequest.cancel(true);
            mAsyncHttpRequest = null;
        }
    }

    @Override
    public boolean isPushBackStack() {
    	return true;
    }

    /**
     * Card image size from the A36 response; 0 until received.
     */
    private int mCardWidth;
    private int mCardHeight;
    /**
     * WebView size from the last layout pass; 0 until the first layout.
     */
    private int mWebViewWidth;
    private int mWebViewHeight;

    /**
     * Returns early while either size is still 0, because both the layout listener and the A36
     * response call this, and only the later of the two has both values. Example: a WebView width
     * of 1080 and a 640×400 card give a height of 1080*400/640 = 675; integer division truncates
     * any fraction.
     */
    private void setupCardSize() {
        if(mCardWidth == 0 || mWebViewWidth == 0)
            return;

        // keep the card image's aspect ratio at the WebView's width
        int height = mWebViewWidth * mCardHeight / mCardWidth;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        mWebView.setLayoutParams(param);
    }

    /**
     * Runs only after A15 has succeeded, so showMemberCard has the figures to fill in. Cached HTML
     * is shown immediately; an empty cache triggers a download that both caches and shows the
     * page. The barcode and the A36 request follow on either path, but A36 is skipped when the
     * network is marked unavailable.
     */
    private void initMemberCard() {
        String cache = this.getActivity().getApplicationContext().getSharedPreferences("MemberCard", Context.MODE_PRIVATE).getString("MemberCardKey", "");
        if(cache.length() != 0) {
            showMemberCard(cache);
            Log.d(TAG, "initMemberCard : from pref");
        } else {
            requestMemberCardHtml();
            Log.d(TAG, "initMemberCard : from server");
        }

        // Must be set before initBarcode, which otherwise returns at once.
        isNeedInitBarcode = true;
        initBarcode(this.getMMApplication().setting);

        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(this.getActivity().getApplicationContext()).getDeviceUuid());
        params.put("ver","1.9");

        NetworkAPI api = NetworkAPI.sharedInstance(this.getActivity());
        // With no network, only the cached card and the barcode are shown; visibility and card
        // size keep their layout defaults.
        if(api._networkStatus == false) {
            Log.d(TAG, "initMemberCard network disabled.");
            return;
        }
        // A flag value of 1 shows the card, the exchange button or the edit button. Any other
        // value removes the card (GONE) or hides a button while keeping its space (INVISIBLE).
        api.get("A36", params, this.createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener(){
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                try {
                    Log.d(TAG, "A32 onApiRequestSuccess json=" + jsonObject.toString());

                    int memberCardFlag = jsonObject.getInt("MemberCardFlag");
                    int exchangeButtonFlag = jsonObject.getInt("ExchangeButtonFlag");
                    int inputButtonFlag = jsonObject.getInt("InputButtonFlag");

                    if (memberCardFlag == 1) {
                        mWebView.setVisibility(View.VISIBLE);

                        // Card dimensions are read only when the card is shown; setupCardSize then
                        // sizes the card if the WebView has already been laid out.
                        mCardWidth = jsonObject.getInt("CardImageWidth");
                        mCardHeight = jsonObject.getInt("CardImageHeight");
                        setupCardSize();

                    } else {
                        mWebView.setVisibility(View.GONE);
                    }

                    if(exchangeButtonFlag == 1) {
                        mPointExchangeBtn.setVisibility(View.VISIBLE);
                    } else {
                        mPointExchangeBtn.setVisibility(View.INVISIBLE);
                    }

                    if(inputButtonFlag == 1) {
                        mMemberEditBtn.setVisibility(View.VISIBLE);
                    } else {
                        mMemberEditBtn.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    // A missing or non-integer key raises JSONException and shows the member error
                    // alert; visibility settings applied before the failing key stay in place.
                    showMemberErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new ApiResponseHandler.OnFailureListener(){
            @Override
            public void onFailure() {
                showMemberErrors();
            }
        }));
    }

    /**
     * Figures from A15 that are substituted into the card HTML; -1 means not received, and the
     * placeholder is left as it is.
     */
    private int mVisitCount;
    private int mPurchasePrice;
    private int mUnit;
    /**
     * Replaces each empty placeholder span with its figure; for example, mUnit 120 turns the empty
     * span with id unit into the text 120. A figure below 0 leaves its span empty, and null HTML,
     * as returned by a failed download, loads nothing.
     */
    private void showMemberCard(String html)
    {
        if(html != null) {
        	if(mUnit >= 0) {
                html = html.replace("<span id=\"unit\"></span>", (mUnit + ""));
        	}
            if(mVisitCount >= 0) {
                html = html.replace("<span id=\"visit\"></span>", (mVisitCount + ""));
            }
            if(mPurchasePrice >= 0) {
                html = html.replace("<span id=\"price\"></span>", (mPurchasePrice + ""));
            }

            // The WebView renders the HTML from this string instead of fetching it, with
            // about:blank as the base URL.
            mWebView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
       }
    }

    /**
     * When barcodeFlag is 1, Picasso loads the barcode image from the customer barcode URL with
     * the member code as c; any other value hides the image.
     */
    private void initBarcode(Setting setting)
    {
    	if(this.isNeedInitBarcode == false) {
    		return;
    	}
        if(setting.barcodeFlag == 1) {
            Log.d(TAG, "barcode=" + NetworkAPI.getCustomerUrl("barcode") + "?c=" + setting.code);
            Picasso.with(getActivity())
                    .load(NetworkAPI.getCustomerUrl("barcode") + "?c=" +setting.code)
                    .into(mBarcodeView);
            mBarcodeView.setVisibility(View.VISIBLE);
        } else {
            mBarcodeView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the system brightness, 0 to 255, and stores it scaled to 0..1; for example, 128 gives
     * 128/255 ≈ 0.502. If the setting is missing, the previous value is kept.
     */
    public static void saveScreenBrightness(Activity activity)
    {
        ContentResolver contentResolver = activity.getContentResolver();

        try {
            sScreenBrightness = (float)(Settings.System.getInt(contentResolver,Settings.System.SCREEN_BRIGHTNESS))/255;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it holds no implicit fragment reference; the parent is passed in and used only in
     * onPostExecute.
     */
    public static class AsyncHttpRequest extends AsyncTask<String, Void, String> {

        private AccountView mParent;

        public AsyncHttpRequest(AccountView parent) {
            mParent = parent;
        }

        /**
         * Fetches url[0] with 30-second connect and read timeouts and returns the body. It returns
         * null for any status other than 200 and for any exception. readLine drops line breaks, so
         * the lines are joined without them.
         */
        @Override
        protected String doInBackground(String... url) {
            String result = null;

            try {
                URL urlc = new URL(url[0]);

                HttpURLConnection con = (HttpURLConnection) urlc.openConnection();
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                con.setRequestMethod("GET");
                con.connect();

                final int status = con.getResponseCode();
                // When the status is accessible
                if (status == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    InputStream inputStream = con.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();

                    result = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Acts only while the fragment still holds a pending request. It stores the HTML under
            // MemberCardKey, where initMemberCard looks first next time, then renders it and
            // clears the pending reference.
            if (mParent.mAsyncHttpRequest != null) {
                SharedPreferences.Editor editor = mParent.getActivity().getApplicationContext().getSharedPreferences("MemberCard", Context.MODE_PRIVATE).edit();
                editor.putString("MemberCardKey", result);
                editor.apply();
                mParent.showMemberCard(result);
                mParent.mAsyncHttpRequest = null;
            }
        }
    }

    /**
     * Builds the card URL from the cozycozy.server system property, falling back to a fixed host.
     * It adds the URL-encoded member code, a fixed width of 1024 and the version, then starts a
     * new task that replaces any earlier reference.
     */
    private void requestMemberCardHtml()
    {
        try {
            //utf-8 でエンコード
            // web service call as GET
            String url = System.getProperty("cozycozy.server", "https://www.app-server.example/") + "app/AppMemberCard.php";
            url += "?c=" + URLEncoder.encode(this.getMMApplication().setting.code, "UTF-8");
            url += "&width=1024";
            url += "&ver=" + URLEncoder.encode("1.9", "UTF-8");

            mAsyncHttpRequest = new AsyncHttpRequest(this);
            mAsyncHttpRequest.execute(url);

        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this catch is not expected to run.
            e.printStackTrace();
        }

    }

    /**
     * Asks A09 whether the member may exchange points, sending tp 1 when unitFlag is "1" and 2
     * otherwise. NeedMail is checked first, then NotRegist, then ErrorMail; the first one equal to
     * 1 picks the message shown. When none is 1, the exchange screen opens; for example, NeedMail
     * 0, NotRegist 1 and ErrorMail 1 show the NotRegist message.
     */
    private void pointExchangeCheck()
    {
        RequestParams params = new RequestParams();
        params.put("s","12800");
        params.put("os","Android");
        params.put("id",new DeviceUuidFactory(this.getActivity().getApplicationContext()).getDeviceUuid());
        if(this.getMMApplication().setting.unitFlag.equals("1")) {
            params.put("tp", "1");
        } else {
            params.put("tp", "2");
        }
        Log.d(TAG, "udid=" + new DeviceUuidFactory(this.getActivity().getApplicationContext()).getDeviceUuid());
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Returns silently when the network is marked unavailable, so the button press has no
        // visible effect.
        if(api._networkStatus == false) {
            return;
        }

        api.get("A09", params, this.createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener(){
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                try {
                    Log.d(TAG, "A09 onApiRequestSuccess json=" + jsonObject.toString());

                    int needMail = jsonObject.getInt("NeedMail");
                    int errorMail = jsonObject.getInt("ErrorMail");
                    int notRegist = jsonObject.getInt("NotRegist");

                    String error = null;
                    if (needMail == 1) {
                        error = "メールアドレスが未登録です。会員情報を登録してください。";
                    } else if (notRegist == 1) {
                        error = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。メールアドレスを確認後、登録ボタンを押してください。";
                    } else if (errorMail == 1) {
                        error = "メールアドレスが未登録です。会員情報を登録してください。";
                    }

                    if (error != null) {
                        showPointExchangeErrors(error);
                    } else {
                        gotoExchangeView();
                    }
                } catch (JSONException e) {
                    showGetPointErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new ApiResponseHandler.OnFailureListener(){
            @Override
            public void onFailure() {
                showGetPointErrors();
            }
        }));
    }
    /**
     * Requests the figures from A15 with tp fixed at 1. A success stores them and continues to
     * initMemberCard; a failure or a missing key shows the point error instead, and the card is
     * not loaded by this path.
     */
    private void getUnit()
    {
        RequestParams params = new RequestParams();
        params.put("s","12800");
        params.put("os","Android");
        params.put("id",new DeviceUuidFactory(this.getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp","1");

        Log.d(TAG, "getpoint params=" + params.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if(api._networkStatus == false) {
            return;
        }
   
        api.get("A15", params, this.createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener(){
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                try {
                    Log.d(TAG, "getpoint onApiRequestSuccess=" + jsonObject.toString());
                    mUnit = jsonObject.getInt("Unit");
                    mVisitCount = jsonObject.getInt("VisitCount");
                    mPurchasePrice = jsonObject.getInt("PurchasePrice");

                    initMemberCard();
                } catch (JSONException e) {
                    showGetPointErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new ApiResponseHandler.OnFailureListener(){
            @Override
            public void onFailure() {
                showGetPointErrors();
            }
        }));
    }
    
    private void showGetPointErrors()
    {
        String title = "エラーが発生しました";
        // The message begins with the configured unit name.
        String message = getMMApplication().setting.unitName + "情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        String positiveButton = "確認";

        showAlert(title, message, positiveButton);
    }

    private void showMemberErrors()
    {
        String title = "エラーが発生しました";
        String message = "会員情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        String positiveButton = "確認";

        showAlert(title, message, positiveButton);
    }

    /**
     * The dialog's only button leads to the member edit screen.
     */
    private void showPointExchangeErrors(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        String title = "交換不可";
        String positiveButton = "確認";

        builder.setTitle(title)
               .setMessage(message)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        changeScreen(Screen.AccountMemberEdit);
                    }
                })
                .show();
    }
    
    /**
     * branchFlag 0 goes straight to the exchange list with branchId "0"; any other value opens the
     * AccountExchangeShop screen without a branchId. Both routes pass unitFlag as tp.
     */
    private void gotoExchangeView() {
        if(this.getMMApplication().setting.branchFlag == 0) {
            Bundle bundle=new Bundle();
            bundle.putInt("screenId" , Screen.AccountExchangeList);
            bundle.putString("mTitle" , "");
            bundle.putString("tp", this.getMMApplication().setting.unitFlag);
            bundle.putString("branchId", "0");
            ((MainActivity)this.getActivity()).changeScreen(bundle);
        }else {
            Bundle bundle=new Bundle();
            bundle.putString("tp", this.getMMApplication().setting.unitFlag);
            bundle.putInt("screenId" , Screen.AccountExchangeShop);
            bundle.putString("mTitle" , "");

            ((MainActivity)this.getActivity()).changeScreen(bundle);
        }

    }
}
