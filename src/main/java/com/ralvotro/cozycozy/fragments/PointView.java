/*
 * Shows the user's balance in the configured point unit, along with buttons for expiry dates,
 * exchange, history, QR scan and code entry. onCreateView sends three independent requests: A17
 * for the expiry list, A09 for the mail-registration flags and A15 for the balance and button
 * flags. Each response callback fills only its own fields or views, and the click handlers read
 * those fields later. The exchange button is gated by mIsLoaded, which the A09 response sets.
 * sendCode and sendAirStamp are public. Each builds a touch URL and opens it in the web screen.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイント画面
 */
public class PointView extends BaseFragment {
    private static final String TAG = "PointView";
    private TextView mPointTextView;
    private TextView mPointConditionTextView;
    private MMButton mExpiryBtn;
    private MMButton mExchangeButton;
    private MMButton mHistoryButton;
    private MMButton mQRCodeBtn;
    private MMButton mInputBtn;
    /**
     * Becomes true only after the A09 response has parsed all three mail flags. Until then,
     * pointExchangeCheck ignores taps, so it never acts on the default zero flags.
     */
    private boolean mIsLoaded = false;
    private int mNeedMail; // 0:登録済み　１：未登録
    private int mErrorMail; // 0:登録済み　１：メールアドレスが有効になっていない
    private int mNotRegist; // 0:登録済み　１：本登録未完了
    /**
     * Set only by the A17 callback. It stays null if that request is skipped, fails, or returns no
     * "Option" key.
     */
    private JSONArray mPointExpireList;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.setTitle(6, "",
                "戻る");
        View view = inflater.inflate(R.layout.point, container, false);

        // Read once and reused in every label. For example, a unit name "pt" gives the title
        // "所持pt" and the button text "pt交換".
        final String unitName = getMMApplication().setting.unitName;

        // header
        int headerColor = getMMApplication().setting.headerColor;
        int headerTextColor = getMMApplication().setting.headerTextColor;
        view.findViewById(R.id.point_header).setBackgroundColor(headerColor);

        // タイトル
        final TextView titleTextView = (TextView) view.findViewById(R.id.titleView);
        titleTextView.setTextColor(headerTextColor);
        titleTextView.setText("所持" + unitName);

        // ポイントの表記
        final TextView unitView = (TextView) view.findViewById(R.id.unitView);
        unitView.setText(unitName);

        // 交換ボタンの表記
        TextView exchangeTextView = (TextView) view.findViewById(R.id.pointExchangeBtn);
        exchangeTextView.setText(unitName + "交換");

        mPointTextView = (TextView) view.findViewById(R.id.pointTextview);
        mPointConditionTextView = (TextView) view.findViewById(R.id.point_condition);

        mExpiryBtn = (MMButton) view.findViewById(R.id.expiryBtn);
        mExpiryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder unitBuilder = new StringBuilder();
                try {
                    // Each entry becomes one line of the form date, four spaces, amount, unit
                    // name. For example, a date string D with unit "100" and unit name "pt" gives
                    // "D    100pt".
                    for (int i = 0; i < mPointExpireList.length(); i++) {
                        JSONObject jsonObject = mPointExpireList.getJSONObject(i);
                        String date = jsonObject.getString("date");
                        String unit = jsonObject.getString("unit");
                        unitBuilder.append(date);
                        unitBuilder.append("    ");
                        unitBuilder.append(unit);
                        unitBuilder.append(getMMApplication().setting.unitName);
                        unitBuilder.append("\n");
                    }
                } catch (Exception e) {
                    // 有効期限リストが未取得・不正な場合は組み立て済みの分だけ表示する
                }

                // The dialog opens even when no line was built, and then it shows an empty
                // message.
                showAlert("有効期限", unitBuilder.toString(), "閉じる");
            }
        });

        // It is shown only when the A15 response carries ExpiryButtonFlag 1.
        mExpiryBtn.setVisibility(View.INVISIBLE);

        mExchangeButton = (MMButton) view.findViewById(R.id.pointExchangeBtn);
        mExchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointExchangeCheck();
            }
        });
        // It is shown only when the A15 response carries ExchangeButtonFlag 1.
        mExchangeButton.setVisibility(View.INVISIBLE);

        mHistoryButton = (MMButton) view.findViewById(R.id.historyBtn);
        // It is shown only when the A15 response carries HistoryButtonFlag 1. The three calls that
        // follow do not depend on each other, and the history listener is attached after them.
        mHistoryButton.setVisibility(View.INVISIBLE);

        // A17有効期限リスト
        getExpiryList();

        // ポイント交換チェック
        getPointExchangeCheck();

        // ポイント数を取得
        getPoint();

        mHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pointHistoryCheck();
            }
        });


        // QRコード
        mQRCodeBtn = (MMButton) view.findViewById(R.id.qrcodeBtn);
        mQRCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrcodeCheck();
            }
        });

        // コード入力
        mInputBtn = (MMButton) view.findViewById(R.id.codeBtn);
        mInputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeInputCheck();
            }
        });

        customizeViewColor(view, new int[]{R.id.expiryBtn, R.id.pointExchangeBtn, R.id.historyBtn, R.id.qrcodeBtn, R.id.codeBtn});

        // ボトムタブボタン設定
        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonHome);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears three of the button fields. onCreateView assigns them again when it builds a new
        // view.
        mExpiryBtn = null;
        mQRCodeBtn = null;
        mInputBtn = null;

        super.onDestroyView();
    }

    /**
     * 有効期限リストの取得
     */
    private void getExpiryList() {
        // getPoint and getPointExchangeCheck send these same four parameters. Only the endpoint
        // name differs, and the id comes from DeviceUuidFactory.
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "1");

        Log.d(TAG, "getExpiryList params=" + params.toString());

        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        // With no network the method returns without a request or an alert, so mPointExpireList
        // keeps its previous value.
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.get("A17", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject json) {
                        try {
                            Log.d(TAG, "A17 onApiRequestSuccess json=" + json.toString());
                            if (json.has("Option")) {
                                // The list sits under Option.ExpiryList. If Option exists but
                                // ExpiryList does not, a JSONException is thrown and only logged,
                                // and the field is left unchanged.
                                mPointExpireList = json.getJSONObject("Option").getJSONArray("ExpiryList");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new ApiResponseHandler.OnFailureListener() {
                    // A failure is ignored here. The expiry button can still be revealed by A15,
                    // and it then shows whatever list is held.
                    @Override
                    public void onFailure() {

                    }
                }));
    }

    /**
     * Pointの取得
     */
    private void getPoint() {
        // This request fills the balance and decides which buttons are visible.
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "1");

        Log.d(TAG, "getpoint params=" + params.toString());
        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        // With no network the balance keeps its layout text and all hidden buttons stay hidden.
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.get("A15", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject json) {
                        try {
                            Log.d(TAG, "getpoint onApiRequestSuccess=" + json.toString());

                            // getInt throws JSONException when a key is missing or not numeric.
                            // Views updated before the failing key keep their new state, because
                            // each key is read and applied in turn.
                            int unit = json.getInt("Unit");
                            mPointTextView.setText("" + unit);

                            // QRCodeボタン表示チェック
                            int qrCodeFlag = json.getInt("QRCodeFlag");
                            // Any value other than 1 makes the button GONE rather than INVISIBLE,
                            // so its layout space collapses.
                            if (qrCodeFlag == 1) {
                                mQRCodeBtn.setVisibility(View.VISIBLE);
                            } else {
                                mQRCodeBtn.setVisibility(View.GONE);
                            }

                            // コード入力ボタン表示チェック
                            int codeFlag = json.getInt("CodeFlag");
                            if (codeFlag == 1) {
                                mInputBtn.setVisibility(View.VISIBLE);
                            } else {
                                mInputBtn.setVisibility(View.GONE);
                            }

                            // 有効期限ボタン表示チェック
                            int expiryButtonFlg = json.getInt("ExpiryButtonFlag");
                            // This check has no else branch, so any other value leaves the button
                            // invisible, as set in onCreateView.
                            if (expiryButtonFlg == 1) {
                                mExpiryBtn.setVisibility(View.VISIBLE);
                            }

                            // 履歴ボタン表示チェック
                            int historyButtonFlg = json.getInt("HistoryButtonFlag");
                            if (historyButtonFlg == 1) {
                                mHistoryButton.setVisibility(View.VISIBLE);
                            }

                            // 交換ボタン表示チェック
                            int exchangeButtonFlag = json.getInt("ExchangeButtonFlag");
                            if (exchangeButtonFlag == 1) {
                                mExchangeButton.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A missing or malformed key gives the same alert as a network
                            // failure.
                            showGetPointErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showGetPointErrors();
                    }
                }));
    }

    /**
     * ポイント交換チェック
     */
    private void getPointExchangeCheck() {
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", "1");

        Log.d(TAG, "getPointExchangeCheck params=" + params.toString());

        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.get("A09", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject json) {
                        try {
                            Log.d(TAG, "A09 onApiRequestSuccess json=" + json.toString());
                            // If any of the three keys is missing, the JSONException skips the
                            // rest, and mIsLoaded stays false.
                            mNeedMail = json.getInt("NeedMail");
                            mErrorMail = json.getInt("ErrorMail");
                            mNotRegist = json.getInt("NotRegist");

                            String pointConditionString = null;
                            // The checks run in the order NeedMail, then NotRegist, then
                            // ErrorMail, and only the first match is shown. For example, the flags
                            // 0, 1, 1 give the registration-incomplete message.
                            if (mNeedMail == 1) {
                                pointConditionString = getMMApplication().setting.unitName + "の交換にはメールアドレスの登録が必要です。";
                            } else if (mNotRegist == 1) {
                                pointConditionString = "メールアドレスの認証が完了しておりません。登録メールアドレスに届いている本登録用URLにアクセスし、本登録を完了させてください。";
                            } else if (mErrorMail == 1) {
                                pointConditionString = "登録のメールアドレスにメールが有効になっておりません。有効なメールアドレスを登録してください。";
                            }
                            // When no flag is 1, the condition view keeps its layout text.
                            if (pointConditionString != null) {
                                mPointConditionTextView.setText(pointConditionString);
                            }

                            mIsLoaded = true;
                        } catch (JSONException e) {
                            showGetPointErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showGetPointErrors();
                    }
                }));
    }

    /**
     * ptExchangeボタンでのチェック
     */
    private void pointExchangeCheck() {
        // A tap before A09 has succeeded, or after it has failed, does nothing.
        if (!mIsLoaded) {
            return;
        }
        String pointErrorString = null;
        // The priority matches the A09 callback, but the messages are worded as exchange errors.
        if (mNeedMail == 1) {
            pointErrorString = "メールアドレスが未登録です。会員情報を登録してください。";
        } else if (mNotRegist == 1) {
            pointErrorString = "メールアドレスが仮登録です。メールアドレスの本登録をしてください。メールアドレスを確認後、登録ボタンを押してください。";
        } else if (mErrorMail == 1) {
            pointErrorString = "メールアドレスへの配信がエラーとなっています。メールアドレスを確認後、更新を行ってください。";
        }

        if (pointErrorString != null) {
            // A blocking flag opens a dialog whose close button leads to member editing. Otherwise
            // the exchange screen opens.
            showPointExchangeErrors(pointErrorString);
        } else {
            gotoExchangeView();
        }
    }

    /**
     * 履歴ボタン押下時のハンドル
     */
    private void pointHistoryCheck() {
        // The configured code goes in the query parameter c, and the page opens in the web screen
        // with an empty title.
        String url = "https://www.service.example/app/AppUnitHistory.php?c=" + getMMApplication().setting.code;

        Bundle args = new Bundle();
        args.putInt("screenId", Screen.Web);
        args.putString("url", url);
        args.putString("mTitle", "");
        args.putString("tp", getMMApplication().setting.unitFlag);
        args.putString("branchId", "0");
        ((MainActivity) getActivity()).changeScreen(args); //履歴画面へ遷移
    }

    /**
     * ポイント情報取得時のエラー表示
     */
    private void showGetPointErrors() {
        // Both the A15 and A09 paths call this, so two alerts can appear when both fail.
        showAlert("エラーが発生しました",
                getMMApplication().setting.unitName + "情報を取得できませんでした。申し訳ございませんが再度お試しください。",
                "閉じる");
    }

    /**
     * ポイント交換時のエラー表示
     *
     * @param errorMessage エラーメッセージ文字列
     */
    private void showPointExchangeErrors(final String errorMessage) {
        // アラート生成
        new AlertDialog.Builder(getActivity())
                .setTitle("交換不可")
                .setMessage(errorMessage)
                .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The close button itself navigates, so dismissing the dialog this way
                        // always leaves this screen for member editing.
                        changeScreen(Screen.AccountMemberEdit);
                    }
                })
                .show(); //アラートの表示
    }

    /**
     * ポイント交換画面への遷移処理
     */
    private void gotoExchangeView() {
        // When branchFlag is 0, the exchange list opens directly with branchId "0". Any other
        // value opens the branch list with SV_VIEW set to HomePoint.
        if (getMMApplication().setting.branchFlag == 0) {
            Bundle args = new Bundle();
            args.putInt("screenId", Screen.AccountExchangeList);
            args.putString("mTitle", "");
            args.putString("tp", getMMApplication().setting.unitFlag);
            args.putString("branchId", "0");
            ((MainActivity) getActivity()).changeScreen(args);
        } else {
            Bundle args = new Bundle();
            args.putString("tp", getMMApplication().setting.unitFlag);
            args.putInt("SV_VIEW", Screen.HomePoint);
            args.putInt("screenId", Screen.BranchList);
            args.putString("mTitle", "");
            ((MainActivity) getActivity()).changeScreen(args);
        }
    }

    /**
     * QRCodeボタン押下処理
     */
    private void qrcodeCheck() {
        ((MainActivity) getActivity()).startQRCodeScanActivity();
    }

    /**
     * コード入力ボタン押下処理
     */
    private void codeInputCheck() {

        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("コードを入力");

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The view is inflated with no parent because the dialog hosts it through setView.
        final View view = inflater.inflate(R.layout.dialog_code_input, null);

        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // toString never returns null here, so an empty entry is still sent as an empty
                // code. The parameter name and the terminal type are both "code".
                String code = ((EditText) (view.findViewById(R.id.editText))).getText().toString();

                sendCode("code", code, "code");
            }
        });
        // A null listener means that Cancel only dismisses the dialog.
        builder.setNegativeButton("キャンセル", null);

        // The dialog is created before show so that the focus listener can reach its window.
        final AlertDialog alertDialog = builder.create();
        ((EditText)(view.findViewById(R.id.editText))).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                // When the field gains focus, the window asks for the soft keyboard to stay
                // visible.
                if (b) {
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * QRCodeまたはコード入力で取得した情報をサーバーに送信する
     *
     * @param param 送信パラメータ名
     * @param code  送信するコード
     * @param type  端末種別
     */
    public void sendCode(String param, String code, String type) {

        Log.d("DEBUG", "Code:" + code);

        // Because the method is public, this check stops any caller from sending a null code. The
        // dialog path never passes null.
        if (code == null) {
            return;
        }
        // This is a 14-digit time stamp in the device's default time zone, sent as SEQ.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        // Only the code is URL-encoded. The device id, type and coordinates are concatenated as
        // they are, and the coordinates use MainActivity's string conversion.
        String url = "https://www.service.example/customer/sv/CustomerTouch.php?" +
                "s=" + "12800" +
                "&os=" + "Android" +
                "&id=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid() +
                "&TerminalType=" + type +
                "&" + param + "=" + Uri.encode(code) +
                "&SEQ=" + time +
                "&latitude=" + ((MainActivity) getActivity()).getLatitude() +
                "&longitude=" + ((MainActivity) getActivity()).getLongitude();

        // The URL opens in the web screen with an empty title.
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("mTitle", "");
        changeScreen(Screen.Web, args);
    }

    /**
     * AIRStampで読み取った情報をサーバーに送信する
     *
     * @param aid       端末ID
     * @param sessionId セッションID
     */
    public void sendAirStamp(String aid, String sessionId) {
        // Here the time stamp goes in RTC, SEQ carries the given session id, and TerminalType is
        // fixed to "sound". aid and sessionId are inserted without encoding.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        String url = "https://www.service.example/customer/sv/CustomerTouch.php?" +
                "s=" + "12800" +
                "&os=" + "Android" +
                "&id=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid() +
                "&TerminalType=" + "sound" +
                "&TerminalID=" + aid +
                "&SEQ=" + sessionId +
                "&RTC=" + time;

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("mTitle", "");
        changeScreen(Screen.Web, args);
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
