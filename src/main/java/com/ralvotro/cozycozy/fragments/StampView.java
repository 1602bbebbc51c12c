/*
 * Shows a stamp card screen and routes its buttons to exchange, history, QR scan and code entry.
 * Creating the view starts three independent requests: A17 for the expiry list, A09 for mail
 * status, and A15 for the stamp sheet. Each response callback fills only its own fields and
 * toggles buttons. The A15 callback installs ImageAdapter, which draws one grid cell per slot from
 * mStampSheet, mUnit, the four mark images and the privilege positions. Button handlers read the
 * state these callbacks leave behind, and the QR, code and sound-stamp paths build a touch URL and
 * open it in a web screen.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampView extends BaseFragment {

    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = StampView.class.getSimpleName();

    private TextView mSheetNoTextView;
    private TextView mStampLabelTextView;
    private TextView mStampConditionTextView;
    private GridView mGridView;

    /**
     * Image locations for the four stamp marks, filled by the A15 response and passed to Picasso
     * by ImageAdapter.getView.
     */
    private String mStampMarkOff;
    private String mStampPrivilegeMarkOff;
    private String mStampMarkOn;
    private String mStampPrivilegeMarkOn;
    /**
     * Number of stamps earned; grid cells whose 0-based position is below this value show an "on"
     * mark.
     */
    private int mUnit;

    private MMButton mExpiryBtn;
    private MMButton mHistoryButton;
    private MMButton mExchangeButton;
    private MMButton mQRCodeBtn;
    private MMButton mInputBtn;

    /**
     * Total number of slots on the sheet; ImageAdapter.getCount returns it, so it is 0 until A15
     * has been parsed.
     */
    private int mStampSheet;
    /**
     * 1-based slot numbers of privilege stamps, parsed from the comma-separated StampPrivilege
     * string.
     */
    private int[] mStampPrivelege;

    /**
     * Becomes true only after the A09 flags have been stored; until then stampExchangeCheck
     * returns without doing anything.
     */
    private boolean mIsLoaded = false;

    /**
     * A09 mail-status flags, where 1 means the condition applies; both the message and the
     * exchange check test them in the order NeedMail, NotRegist, ErrorMail.
     */
    private int mNeedMail;
    private int mErrorMail;
    private int mNotRegist;

    /**
     * Array of objects with "date" and "unit" strings from A17, read when the expiry button is
     * tapped.
     */
    private JSONArray mStampExpireList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Applies header colors and unit-name labels from the app settings, wires the buttons and
     * starts the three requests. The expiry, exchange and history buttons start invisible and are
     * revealed only by A15 flags.
     */
    @Override
    public View onCreateView(LayoutInflater genericInflator, ViewGroup container, Bundle savedState) {

        super.setTitle(6, "", "戻る");

        View rootView = genericInflator.inflate(R.layout.stamp, container, false);

        String unitName = getMMApplication().setting.unitName;

        int headerColor = getMMApplication().setting.headerColor;
        int headerTextColor = getMMApplication().setting.headerTextColor;
        rootView.findViewById(R.id.stamp_header).setBackgroundColor(headerColor);
        TextView titleView =(TextView)rootView.findViewById(R.id.titleView);
        titleView.setTextColor(headerTextColor);
        titleView.setText("所持"+unitName);

        TextView unitView =(TextView)rootView.findViewById(R.id.unitView);
        unitView.setText(unitName);

        TextView exchangeLabel =(TextView)rootView.findViewById(R.id.pointExchangeBtn);
        exchangeLabel.setText(unitName + "交換");

        mSheetNoTextView = (TextView)rootView.findViewById(R.id.sheet_no);
        mSheetNoTextView.setTextColor(headerTextColor);
        mStampLabelTextView = (TextView)rootView.findViewById(R.id.stamp_no);
        mStampConditionTextView = (TextView)rootView.findViewById(R.id.stamp_condition);
        mGridView = (GridView)rootView.findViewById(R.id.stamp_grid);

        mExpiryBtn = (MMButton)rootView.findViewById(R.id.expiryBtn);
        mExpiryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds one line per expiry entry as date, four spaces, then the unit followed by
                // the unit name, and joins the lines with newlines; the first entry starts the
                // string without a leading newline.
                String dateList ="";

                try {

                    String unitName = getMMApplication().setting.unitName;

                    for(int i=0; i< mStampExpireList.length(); i++) {

                        JSONObject json = mStampExpireList.getJSONObject(i);
                        String date = json.getString("date");
                        String unit = json.getString("unit");
                        if(dateList.equals("")) {
                            dateList = date+ "    " +unit + unitName;
                        }else {
                            dateList =dateList + "\n"+date+ "    " +unit + unitName;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                showAlert("有効期限", dateList, "確認");
            }
        });
        // Stays hidden until the A15 response carries ExpiryButtonFlag 1.
        mExpiryBtn.setVisibility(View.INVISIBLE);

        mExchangeButton = (MMButton)rootView.findViewById(R.id.pointExchangeBtn);
        mExchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stampExchangeCheck();
            }
        });
        mExchangeButton.setVisibility(View.INVISIBLE);

        mHistoryButton = (MMButton)rootView.findViewById(R.id.historyBtn);
        mHistoryButton.setVisibility(View.INVISIBLE);

        // The three requests do not depend on each other; each callback writes only its own fields
        // and views.
        getExpiryList();
        getStampExchangeCheck();

        // スタンプの一覧を取得する A15
        getPoint();

        mHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stampHistoryCheck();
            }
        });

        mQRCodeBtn = (MMButton)rootView.findViewById(R.id.qrcodeBtn);
        mQRCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrcodeCheck();
            }
        });

        mInputBtn = (MMButton)rootView.findViewById(R.id.codeBtn);
        mInputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeInputCheck();
            }
        });

        // Applies the shared color customization to the five action buttons by id.
        this.customizeViewColor(rootView, new int[]{
            R.id.expiryBtn,
            R.id.pointExchangeBtn,
            R.id.historyBtn,
            R.id.qrcodeBtn,
            R.id.codeBtn
        });

        // The host activity must be MainActivity; the cast marks the home tab as selected while
        // this screen is shown.
        MainActivity activity = (MainActivity) getActivity();
        activity.selectBottomTab(R.id.buttonHome);

        return rootView;
    }

    /**
     * Requests A17 with the device UUID and stores Option.ExpiryList on success. If the response
     * has no Option, the previous list is kept, and a failure leaves the screen unchanged.
     */
    private void getExpiryList() {
        RequestParams param = new RequestParams();
        param.put("s", "12800");
        param.put("os", "Android");
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getActivity().getApplicationContext());
        param.put("id", deviceUuidFactory.getDeviceUuid());
        param.put("tp", "2");

        Log.d(TAG, "getExpiryList params=" + param.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // When the shared API reports no network, no request is sent and no callback runs, so the
        // expiry list stays unset.
        if (api._networkStatus == false) {
            return;
        }

        api.get("A17", param, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {

                    Log.d(TAG, "A17 onApiRequestSuccess json=" + json.toString());

                    if (json.has("Option")) {
                        mStampExpireList = json.getJSONObject("Option").getJSONArray("ExpiryList");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
            }
        }));
    }

    /**
     * Requests A15, using the application's uuid field as the id, then fills the sheet labels,
     * sets the button visibility and installs the grid adapter. The adapter is created last
     * because its methods read the fields set before it.
     */
    private void getPoint() {
        RequestParams param = new RequestParams();
        param.put("s", "12800");
        param.put("os", "Android");
        param.put("id", getMMApplication().uuid);
        param.put("tp", "2");

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (api._networkStatus == false) {
            return;
        }

        api.get("A15", param, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {

                    Log.d(TAG, "A15 onApiRequestSuccess json=" + json.toString());

                    // The sheet number is shown with the suffix that labels it as the current
                    // sheet.
                    int sheetNo = json.getInt("SheetNo");
                    mSheetNoTextView.setText(sheetNo + " シート目");

                    mStampMarkOff = json.getString("StampMarkOff");           // 獲得前スタンプマーク
                    mStampPrivilegeMarkOff = json.getString("StampPrivilegeMarkOff");     // 獲得前特別スタンプマーク
                    mStampMarkOn = json.getString("StampMarkOn");           // 獲得済みスタンプマーク
                    mStampPrivilegeMarkOn = json.getString("StampPrivilegeMarkOn");     // 獲得済み特別スタンプマーク
                    mUnit = json.getInt("Unit");                      // 獲得済みスタンプ
                    // The QR and code-entry buttons are set either VISIBLE or GONE, whereas the
                    // expiry, history and exchange buttons below are only ever made visible here.
                    int qrCodeFlag = json.getInt("QRCodeFlag"); //QRコードボタン
                    if(qrCodeFlag == 1){
                        mQRCodeBtn.setVisibility(View.VISIBLE);
                    }else{
                        mQRCodeBtn.setVisibility(View.GONE);
                    }
                    int codeFlag = json.getInt("CodeFlag"); //コード入力ボタン
                    if(codeFlag == 1){
                        mInputBtn.setVisibility(View.VISIBLE);
                    }else{
                        mInputBtn.setVisibility(View.GONE);
                    }

                    if (json.getInt("ExpiryButtonFlag") == 1) {
                        mExpiryBtn.setVisibility(View.VISIBLE);
                    }
                    if (json.getInt("HistoryButtonFlag") == 1) {
                        mHistoryButton.setVisibility(View.VISIBLE);
                    }
                    if (json.getInt("ExchangeButtonFlag") == 1) {
                        mExchangeButton.setVisibility(View.VISIBLE);
                    }

                    mStampSheet = json.getInt("StampSheet");            // 総スタンプ数
                    // Shows earned over total; for example, Unit 3 and StampSheet 10 display "3 /
                    // 10".
                    mStampLabelTextView.setText(mUnit + " / " + mStampSheet);

                    // 文字列，カンマ区切り
                    String stampPrivilege = json.getString("StampPrivilege");

                    // For example, "5,10" becomes [5, 10], and an empty string becomes an empty
                    // array so isPrivelege returns false. A non-numeric piece throws
                    // NumberFormatException, which reaches the generic catch below, so no adapter
                    // is set and no dialog appears.
                    if (stampPrivilege.length() > 0) {
                        String[] stampPrivilegeArray = stampPrivilege.split(",");
                        mStampPrivelege = new int[stampPrivilegeArray.length];
                        for (int i = 0; i < stampPrivilegeArray.length; i++) {
                            mStampPrivelege[i] = Integer.parseInt(stampPrivilegeArray[i]);
                        }
                    } else {
                        mStampPrivelege = new int[0];
                    }

                    // データの読み込み完了
                    ImageAdapter adapter = new ImageAdapter(getActivity());
                    // Setting the adapter makes the grid call getCount and getView, which read
                    // mStampSheet, mUnit, the mark images and mStampPrivelege set above.
                    mGridView.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();

                    // エラーを表示する(ポイント数取得例外)
                    showGetPointErrors();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            // A network failure for A15 leaves the grid empty and shows nothing.
            @Override
            public void onFailure() {
            }
        }));
    }

    /**
     * Requests A09 with the device UUID and stores the three mail flags. If any flag is set it
     * writes a condition message into the stamp-condition label, then marks the data as loaded.
     */
    private void getStampExchangeCheck() {
        RequestParams param = new RequestParams();
        param.put("s", "12800");
        param.put("os", "Android");
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getActivity().getApplicationContext());
        param.put("id", deviceUuidFactory.getDeviceUuid());
        param.put("tp", "2");

        Log.d(TAG, "getStampExchangeCheck params=" + param.toString());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (api._networkStatus == false) {
            return;
        }

        api.get("A09", param, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {

                    Log.d(TAG, "A09 onApiRequestSuccess json=" + json.toString());

                    mNeedMail = json.getInt("NeedMail");        // 1:メール未登録
                    mErrorMail = json.getInt("ErrorMail");      // 1:エラーメール
                    mNotRegist = json.getInt("NotRegist");      // 1:仮登録

                    // Only one message is chosen: NeedMail wins over NotRegist, which wins over
                    // ErrorMail. A null result means exchange is allowed, and the label is left as
                    // it was.
                    String message = null;

                    // 上記の条件から条件メッセージをセットする(メッセージがnullの場合は交換OK)
                    if (mNeedMail == 1) {
                        String unitName = getMMApplication().setting.unitName;
                        message = unitName + "の交換にはメールアドレスの登録が必要です。";
                    } else if (mNotRegist == 1) {
                        // 仮登録
                        message = "メールアドレスの認証が完了しておりません。登録メールアドレスに届いている本登録用URLにアクセスし、本登録を完了させてください。";
                    } else if (mErrorMail == 1) {
                        // エラーメール
                        message = "メールアドレスへの配信がエラーとなっています。メールアドレスを確認後、更新を行ってください。";
                    }

                    if (message != null) {
                        mStampConditionTextView.setText(message);
                    }

                    // Set only after all three getInt calls succeed; if a key is missing, this
                    // flag stays false and the exchange button has no effect.
                    mIsLoaded = true;

                } catch (JSONException e) {
                    // エラーダイアログを表示する
                    showGetPointErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            // Unlike A15 and A17, a failed A09 request shows the error alert.
            @Override
            public void onFailure() {

                    // エラーを表示する
                    showGetPointErrors();
            }
        }));
    }


    /**
     * Uses the same flag priority as the A09 message, but with exchange-time texts. Any error
     * opens a dialog that leads to member editing; otherwise it moves on to the exchange screen.
     */
    private void stampExchangeCheck() {

        // 未ロード
        if(mIsLoaded == false) {
            return;
        }

        String errorText = null;

        if (mNeedMail == 1) {
            // メールアドレスの未登録エラー(交換時)
            errorText = "メールアドレスが未登録です。会員情報を登録してください。";
        } else if (mNotRegist == 1) {
            // メールアドレスの仮登録エラー (交換時)
            errorText = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。メールアドレスを確認後、登録ボタンを押してください。";
        } else if (mErrorMail == 1) {
            // メールアドレスへの配信がエラーとなっていますエラー(交換時)
            errorText = "メールアドレスへの配信がエラーとなっています。メールアドレスを確認後、更新を行ってください。";
        }

        if (errorText != null) {

            // エラーダイアログの表示(メール)
            showPointExchangeErrors(errorText);

        } else {
            // 交換画面へ遷移する
            gotoExchangeView();
        }
    }

    private void stampHistoryCheck() {

        // The history page URL ends with the settings code as its c parameter and is opened in the
        // generic web screen.
        String url = "https://www.app-server.example/app/AppUnitHistory.php?c=" + getMMApplication().setting.code;

        Bundle args = new Bundle();
        args.putInt("screenId", Screen.Web);
        args.putString("url", url);
        args.putString("mTitle", "");
        args.putString("tp", getMMApplication().setting.unitFlag);
        args.putString("branchId", "0");

        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.changeScreen(args);

    }

    // ポイント数の取得でエラーが発生した場合
    private void showGetPointErrors() {
        // Shared by the A15 parse failure and by both A09 failure paths; the message is built from
        // the configured unit name.
        String unitName = getMMApplication().setting.unitName;
        String message =  unitName +"情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        showAlert("エラーが発生しました", message, "確認");
    }

    // 交換時のエラーを表示する
    private void showPointExchangeErrors(String message) {
        // Confirming the dialog moves to the account member edit screen, where the mail address
        // can be registered or updated.
        new AlertDialog.Builder(getActivity())
                .setTitle("交換不可")
                .setMessage(message)
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeScreen(Screen.AccountMemberEdit);
                    }
                })
                .show();
    }

    // スタンプ交換画面へ遷移
    private void gotoExchangeView() {
        // With branchFlag 0, the exchange list opens directly with branch "0". Otherwise the
        // branch list opens, with HomeStamp passed as SV_VIEW and unitFlag passed as tp.
        if (getMMApplication().setting.branchFlag == 0) {
            Bundle args = new Bundle();
            args.putInt("screenId", Screen.AccountExchangeList);
            args.putString("mTitle", "");
            args.putString("tp", getMMApplication().setting.unitFlag);
            args.putString("branchId", "0");
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.changeScreen(args);
        } else {
            Bundle args = new Bundle();
            args.putString("tp", getMMApplication().setting.unitFlag);
            args.putInt("SV_VIEW", Screen.HomeStamp);
            args.putInt("screenId", Screen.BranchList);
            args.putString("mTitle", "");
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.changeScreen(args);
        }
    }

    // 特別スタンプ対応
    private boolean isPrivelege(int position) {

        // 0からの開始なので１加算
        int order = position + 1;

        // Compares the 1-based slot number against each privilege entry; for example, position 4
        // gives order 5, which matches the entry 5 from "5,10". Outside getView this relies on
        // mStampPrivelege being set, which getPoint does before creating the adapter.
        for (int i = 0; i < mStampPrivelege.length; i++) {
            if(order == mStampPrivelege[i]) {
                return true;
            }
        }

        return false;
    }


    /**
     * Grid adapter for the stamp sheet; it holds no data of its own and reads the enclosing
     * fragment's fields on each call.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflater;

        public ImageAdapter(Context c) {

            Log.d(TAG, "====ImageAdapter=");

            mContext = c;
            inflater = LayoutInflater.from(c);

        }

        /**
         * Returns the total slot count, so the grid shows every slot whether or not it is earned.
         */
        public int getCount() {
            Log.d(TAG, "====stampsheet=" + mStampSheet);

            return mStampSheet;
        }

        /**
         * No item objects exist: each cell is drawn from its position alone, so getItem returns
         * null and getItemId returns 0.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;
            // A recycled view is reused and only has its image reloaded, so every branch below
            // must set an image.
            if (convertView == null) {
                imageView = (ImageView) inflater.inflate(R.layout.stamp_item, parent, false);
            } else {
                imageView = (ImageView) convertView;
            }

            // Picks one of four images: earned or not by position < mUnit, normal or privilege by
            // isPrivelege. For example, with mUnit 3 and privileges [5], positions 0–2 show the
            // normal on mark, 3 the normal off mark and 4 the privilege off mark.
            if(position < mUnit) {
                if(isPrivelege(position)) {
                    Picasso.with(mContext).load(mStampPrivilegeMarkOn).placeholder(R.drawable.loading_spinner).into(imageView);
                } else {
                    Picasso.with(mContext).load(mStampMarkOn).placeholder(R.drawable.loading_spinner).into(imageView);
                }
            } else {
                if(isPrivelege(position)) {
                    Picasso.with(mContext).load(mStampPrivilegeMarkOff).placeholder(R.drawable.loading_spinner).into(imageView);
                } else {
                    Picasso.with(mContext).load(mStampMarkOff).placeholder(R.drawable.loading_spinner).into(imageView);
                }
            }
            return imageView;
        }
    }

    @Override
    public boolean isPushBackStack() {

        return true;
    }

    /**
     * QRコードボタンタップ時の処理
     */
    private void qrcodeCheck(){
        // QR scanning is delegated to MainActivity, which must be the host.
        MainActivity activity = (MainActivity) getActivity();
        activity.startQRCodeScanActivity();
    }

    /**
     * コード入力ボタンタップ時の処理
     */
    private void codeInputCheck(){
        // Shows a dialog with a text field; OK sends the typed text through sendCode, with "code"
        // as both the parameter name and the terminal type, and Cancel just closes the dialog.
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("コードを入力");

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent because the dialog builder takes ownership of the view through
        // setView.
        final View view = inflater.inflate(R.layout.dialog_code_input, null);
        builder.setView(view);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is looked up again inside the click handler through the final view
                // captured from the dialog layout.
                EditText editText = (EditText) view.findViewById(R.id.editText);
                String inputCode = editText.getText().toString();
                sendCode("code", inputCode, "code");
            }
        });

        builder.setNegativeButton("キャンセル", null);

        // The dialog is created before it is shown so the focus listener can reach its window and
        // force the soft keyboard visible once the field gains focus.
        final AlertDialog alertDialog = builder.create();
        EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {   // フォーカスが得られたら
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * コード取得後の処理
     */
    public void sendCode(String param, String code, String type){
        Log.d("DEBUG", "Code:" + code);

        // Only a null code is dropped; an empty string still opens the web screen.
        if (code == null) return;
        // SEQ is the device's local time formatted as yyyyMMddHHmmss.
        String seq = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());

        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getActivity().getApplicationContext());
        // The caller chooses the query parameter name and TerminalType; the id comes from the
        // device UUID, and latitude and longitude come from MainActivity.
        String urlString = "https://www.app-server.example/customer/sv/CustomerTouch.php?s=12800&os=Android&id="+ deviceUuidFactory.getDeviceUuid() + "&TerminalType=" + type + "&" + param + "=" + code + "&SEQ=" + seq +
                "&latitude=" + ((MainActivity) getActivity()).getLatitude() + "&longitude=" + ((MainActivity) getActivity()).getLongitude();

        Bundle args = new Bundle();
        args.putString("url", urlString);
        args.putString("mTitle", "");

        changeScreen(Screen.Web, args);
    }

    /**
     * Opens the touch URL for a sound terminal: aid is sent as TerminalID, the session id as SEQ
     * and the current local time as RTC. It opens in HomeWeb rather than the Web screen that
     * sendCode uses.
     */
    public void sendAirStamp(String aid, String sessionId) {

        String rtc = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getActivity().getApplicationContext());

        String urlString = "https://www.app-server.example/customer/sv/CustomerTouch.php?s=12800&os=Android&id=" + deviceUuidFactory.getDeviceUuid() + "&TerminalType=sound&TerminalID=" + aid + "&SEQ=" + sessionId + "&RTC=" + rtc;

        Bundle args = new Bundle();
        args.putString("url", urlString);
        args.putString("mTitle", "");

        changeScreen(Screen.HomeWeb, args);
    }
}
