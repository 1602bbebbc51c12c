/*
 * Shows the device's data-transfer code, fetched from the server when the view is created. The
 * request sends a fixed service value, the OS name and the device UUID to endpoint A13 and writes
 * the "Code" field of the JSON reply into an EditText. A reply without that field, or a network
 * failure, shows an error alert.
 */
package com.ralvotro.cozycozy.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCodeGetView extends BaseFragment {
    private String TAG = TransferCodeGetView.class.getSimpleName();
    private EditText mTransferCodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
		View view = inflater.inflate(R.layout.transfercodeget, container, false);

        mTransferCodeView = (EditText) view.findViewById(R.id.transferCode);
        // The request starts before the view is returned, so the reply can arrive only after
        // mTransferCodeView is set above.
        getTransferCode();
        MainActivity activity = (MainActivity) getActivity();
		activity.selectBottomTab(R.id.buttonInfo);
		return view;
	}
	
	@Override
	public boolean isPushBackStack() {
		return true;
	}

	//引き継ぎ受信
	private void getTransferCode() {

		RequestParams params = new RequestParams();

		//リクエストバラメータセット
		params.put("s", "12800");
		params.put("os", "Android");
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

		Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
		// When the network is unavailable, the method returns without a request or any alert, and
		// the field stays empty.
		if (!networkAPI._networkStatus) {
			return;
		}

		networkAPI.get("A13", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
			@Override
			public void onJsonObject(JSONObject json)
			{
				try {
					Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");

					// getString throws JSONException when "Code" is absent, which leads to the
					// error alert. Any other exception is only logged, so the user sees nothing.
					mTransferCodeView.setText(json.getString("Code"));
				} catch (JSONException e) {
					e.printStackTrace();
					showGetTransferCodeErrors();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new ApiResponseHandler.OnFailureListener() {
			@Override
			public void onFailure()
			{
				// Covers request failures reported by the handler, as opposed to a reply that
				// arrives but cannot be parsed.
				showGetTransferCodeErrors();
			}
		}));
	}

	private void showGetTransferCodeErrors() {
		showAlert(
				"エラーが発生しました",
				"引き継ぎコードを取得できませんでした。申し訳ございませんが再度お試しください。",
				"確認");
	}

}
