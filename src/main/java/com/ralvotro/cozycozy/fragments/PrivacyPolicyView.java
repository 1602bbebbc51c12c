/*
 * Shows the privacy policy text in a self-scrolling TextView. The text is fetched from the A32
 * endpoint on every resume, and each success replaces the shown text. A failed request or a
 * missing "Privacy" key brings up an error alert instead.
 */
package com.ralvotro.cozycozy.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プライバシーポリシー画面
 */
public class PrivacyPolicyView extends BaseFragment {
    private static final String TAG = "PrivacyPolicyView";

    private TextView mPrivacyPolicyView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
        View view = inflater.inflate(R.layout.privacy_policy, container, false);

        mPrivacyPolicyView = (TextView) view.findViewById(R.id.privacy_policy);
        // This lets the TextView scroll its own long content without an enclosing ScrollView.
        mPrivacyPolicyView.setMovementMethod(ScrollingMovementMethod.getInstance());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request is sent in onResume rather than onCreateView, so returning to this screen
        // fetches the text again.
        getPrivacyPolicy();
    }

    /**
     * プライバシーポリシーを取得
     */
    private void getPrivacyPolicy() {
        // Only s, os and id are sent. The tp parameter used by the point requests is left out.
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        // Without a network, no request and no alert are made, and the view keeps its previous
        // text.
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.get("A32", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener() {
                    @Override
                    public void onJsonObject(final JSONObject json) {
                        try {
                            // A missing Privacy key throws JSONException, which shows the error
                            // alert. Other exceptions are only logged.
                            String privacyString = json.getString("Privacy");
                            mPrivacyPolicyView.setText(privacyString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showGetPrivacyPolicyErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new ApiResponseHandler.OnFailureListener() {

                    @Override
                    public void onFailure() {
                        showGetPrivacyPolicyErrors();
                    }
                }));
    }

    /**
     * プライバシーポリシー取得時のエラー表示
     */
    private void showGetPrivacyPolicyErrors() {
        showAlert("エラーが発生しました", "プライバシーポリシーを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }

}
