/*
 * Shows the terms-of-use text. Each time the fragment resumes it sends request "A08" with the
 * device id and puts the "Regulation" string from the JSON reply into a TextView that scrolls by
 * itself. A failed request or a missing key shows an error alert.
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

public class RegulationView extends BaseFragment {
    private static final String TAG = RegulationView.class.getSimpleName();
    
    private TextView mRegulationView;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        // Uses the same title style and "戻る" back label as the other detail screens.
        super.setTitle(6, "", "戻る");

        View v = inflater.inflate(R.layout.regulation, container, false);
        mRegulationView = (TextView) v.findViewById(R.id.regulation);
        // ScrollingMovementMethod lets the TextView scroll long text itself, without an enclosing
        // ScrollView.
        mRegulationView.setMovementMethod(ScrollingMovementMethod.getInstance());
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The text is fetched again on every resume; nothing is cached between visits.
        getRegulation();
    }
    
    /** 規約を取得  */
    private void getRegulation() {
        RequestParams params = new RequestParams();
        params.put("s","12800");
        params.put("os","Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        Log.d(TAG,"udid="+new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        
        final NetworkAPI _network = NetworkAPI.sharedInstance(getActivity());
        // When the network is reported unavailable, nothing is requested and the TextView keeps
        // its current text.
        if(!_network._networkStatus) return;
        
        // リクエスト送信
        _network.get("A08", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
			@Override
			public void onJsonObject(JSONObject json) {
				try{
        			Log.d(TAG,"onApiRequestSuccess(int statusCode, Header[] headers, JSONObject json)");
	            	// A reply without a "Regulation" key throws JSONException, which leads to the
	            	// error alert.
	            	String regulation = json.getString("Regulation");
	            	mRegulationView.setText(regulation);
				}catch (JSONException e) {
					e.printStackTrace();
					showGetRegulationErrors();
				} catch (Exception e) {
					// Other exceptions, such as a failure while setting the text, are only logged.
					e.printStackTrace();
				}
			}
		}, new ApiResponseHandler.OnFailureListener() {
			// A failed request shows the same alert as a parse error.
			@Override
			public void onFailure() {
				// エラー
				showGetRegulationErrors();
			}
			
		}));
        
    }
    
	/**
	 * 利用規約の取得に失敗した場合のアラート表示
	 */
	private void showGetRegulationErrors() {
		// Shown through BaseFragment.showAlert with a fixed title, message and confirm button.
		String title = "エラーが発生しました";
		String message = "利用規約を取得できませんでした。申し訳ございませんが再度お試しください。";
		String button = "確認";
		showAlert(title, message, button);
	}
	
    @Override
    public boolean isPushBackStack() {
    	return true;
    }
}
