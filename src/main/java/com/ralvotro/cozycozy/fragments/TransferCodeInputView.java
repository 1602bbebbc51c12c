/*
 * Takes a transfer code typed by the user and sends it to endpoint U05 to move another device's
 * data to this one. Tapping outside the field clears its focus, and losing focus hides the
 * keyboard. On a reply with Update equal to 1, transferUpdate reloads the settings into the
 * application, drops the cached member card, reapplies the header colour and offers a dialog that
 * returns to the home screen. Every other outcome hides the progress bar and shows an alert.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DesignSetting;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MMButton;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCodeInputView extends BaseFragment {
    private static final String TAG = TransferCodeInputView.class.getSimpleName();
    private EditText mTransferCodeEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
        View view = inflater.inflate(R.layout.transfercodeinput, container, false);

        LinearLayout rootView = (LinearLayout) view.findViewById(R.id.transferCodeContainer);
        // Clearing focus triggers the focus listener below, which closes the soft keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTransferCodeEdit.clearFocus();
            }
        });
        mTransferCodeEdit = (EditText) view.findViewById(R.id.transferCode);
        mTransferCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focus)
            {
                if (!focus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        MMButton inputBtn2 = (MMButton) view.findViewById(R.id.transferCodeInputBtn2);
        inputBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputTransferCode();
            }
        });
        // Applies the design colours to the submit button.
        customizeViewColor(view, new int[]{
                R.id.transferCodeInputBtn2,
        });

        MainActivity activity = (MainActivity) getActivity();
        activity.selectBottomTab(R.id.buttonInfo);

        return view;
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

    //引き継ぎレシーブ
    private void inputTransferCode() {

        //引き継ぎコード取得
        String transferCode = mTransferCodeEdit.getText().toString();
        // Blank or whitespace-only input is rejected before any request. The text is sent
        // untrimmed, so " abc " goes to the server with its spaces.
        if (transferCode.trim().equals("")) {
            showAlert("入力エラー", "コードをご確認ください", "確認");
            return;
        }

        RequestParams params = new RequestParams();

        //リクエストバラメータセット
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("Code", transferCode);

        Log.d(TAG, "inputTransferCode =" + params.toString());
        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        // This return comes before the progress bar is shown, so no spinner is left running when
        // offline. The user gets no message in that case.
        if (!networkAPI._networkStatus) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        // Each path of the reply and failure handlers below hides the bar again.
        activity.showProgressBar(true);
        networkAPI.get("U05", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    ((MainActivity) getActivity()).showProgressBar(false);
                    Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");
                    Log.d(TAG, "Update=" + json.getString("Update"));
                    // A missing "Update" key throws JSONException and ends in the generic
                    // send-error alert. Any other value counts as a rejected transfer.
                    if (json.getInt("Update") == 1) {
                        transferUpdate();
                    }
                    else {
                        ((MainActivity) getActivity()).showProgressBar(false);
                        // The server's "Error" text is shown when present; otherwise a fixed
                        // fallback reason is appended to the message.
                        String errorReason = json.has("Error") ? json.getString("Error") : "エラー理由が返ってこないです。";
                        showAlert(
                                null,
                                "データの引き継ぎに失敗しました。 \n\n " + errorReason,
                                "確認"
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ((MainActivity) getActivity()).showProgressBar(false);
                    showInputTransferCodeErrors();
                } catch (Exception e) {
                    // Unexpected exceptions only hide the progress bar and are logged, with no
                    // alert.
                    e.printStackTrace();
                    ((MainActivity) getActivity()).showProgressBar(false);
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                ((MainActivity) getActivity()).showProgressBar(false);
                showInputTransferCodeErrors();
            }
        }));
    }

    /**
     * Runs only after the server accepts the code. It reloads settings and the design
     * asynchronously, and the listener below applies them.
     */
    private void transferUpdate() {

        Setting.loadSetting(getActivity(), new Setting.SettingLoadedListener()
        {
            @Override
            public void onSettingLoaded(Setting setting, DesignSetting designSetting) {

                // Replaces the in-memory settings, so later screens read the transferred account's
                // data.
                getMMApplication().setting = setting;   //データの保存
                getMMApplication().designSetting = designSetting;
                // The cached member card is the old member's; the Account tab fetches the new one.
                getActivity().getSharedPreferences(Constants.PREF_MEMBER_CARD, Context.MODE_PRIVATE).edit().remove(Constants.PREF_MEMBER_CARD_KEY).apply();
                try {
                    // show() does not block. The header colour below is therefore set at once, not
                    // when the user confirms.
                    new AlertDialog.Builder(getActivity())
                            .setMessage("データの引き継ぎが完了しました。 \n\n ご利用いただきありがとうございます。")
                            .setPositiveButton("確認",
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((MainActivity) getActivity()).changeScreen(Screen.BottomHome);
                                        }
                                    }
                            )
                            .show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                ((MainActivity) getActivity()).setHeaderColor(setting.headerColor);
            }
        });
    }

    /**
     * Shared by the parse-error and request-failure paths of inputTransferCode.
     */
    private void showInputTransferCodeErrors() {
        showAlert("エラーが発生しました",
                "引き継ぎコードを送信できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }
}
