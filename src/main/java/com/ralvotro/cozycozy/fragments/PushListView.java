/*
 * Shows the push-notification list for one branch. Each time the fragment resumes it sends request
 * "A12" with the device id and the "branchId" argument. The JSON array it gets back becomes a list
 * of title, date and PushId maps, which a SimpleAdapter binds to the ListView. Tapping a row opens
 * the Web screen with a URL that carries that row's PushId. The title bar's left button either
 * jumps to the BottomInfo screen, when the application's returnFromPush flag is set, or does a
 * normal back.
 */
package com.ralvotro.cozycozy.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Utils;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PushListView extends BaseFragment {
    private static final String TAG = PushListView.class.getSimpleName();

    private ListView mPushListView;
    private ArrayList<HashMap<String, String>> mPushList;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// タイトルを設定
        super.setTitle(6, "", "戻る");
        
        // The button lives in MainActivity's title frame, not in this fragment's layout, so the
        // host activity must be a MainActivity; each view creation replaces its click listener.
        Button btn = (Button)((MainActivity)getActivity()).getMainTitleFrameLayout().findViewById(R.id.main_title_leftBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.d(TAG,"Left Button Clicked");
	            MMApplication app = (MMApplication)getActivity().getApplication();
            	// The flag is cleared before changing screen, so only the first back press after
            	// arriving from a push notification goes to BottomInfo; later presses pop the back
            	// stack.
            	if(app.returnFromPush) {
            		// スタックを解放し画面遷移
            		app.returnFromPush = false;
            		changeScreen(Screen.BottomInfo);
            	} else {
            		getActivity().onBackPressed();
            	}
            }
        });

        View v = inflater.inflate(R.layout.pushlist, container, false);
        mPushListView = (ListView)v.findViewById(R.id.pushListView);
        
        MainActivity act = (MainActivity)getActivity();
        // Highlights the info tab in the bottom bar while this list is shown.
        act.selectBottomTab(R.id.buttonInfo);

        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Fetching in onResume reloads the list whenever the user comes back, for example from the
        // Web screen opened by a row.
        getPushList();
    }
    
    /** プッシュ一覧情報を取得 */
    private void getPushList() {
        // The fragment must be created with arguments holding "branchId"; with no arguments, b is
        // null and the next put throws a NullPointerException.
        Bundle b = getArguments();
        RequestParams params = new RequestParams();
        params.put("s","12800");
        params.put("os","Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        
        params.put("bid", b.getString("branchId"));
        
        final NetworkAPI _network = NetworkAPI.sharedInstance(getActivity());
        // When the network is reported unavailable, the method returns silently, with no request
        // and no alert.
        if(!_network._networkStatus) return;
        
        // リクエスト送信
        _network.get("A12", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
			@Override
			public void onJsonArray(JSONArray json) {
		        try {
		        	Log.d(TAG,"A12 onApiRequestSuccess json="+json.toString());
		        	// A fresh list is built on each success, so a reload replaces the old rows
		        	// instead of appending to them.
		        	mPushList = new ArrayList<HashMap<String, String>>();
		        	for(int i = 0; i < json.length(); i++ ){
		        		HashMap<String, String> item = new HashMap<String, String>();
		        		item.put("ItemTitle", json.getJSONObject(i).getString("Title"));
		        		// The server date must be an eight-digit yyyyMMdd string; it is parsed and
		        		// re-emitted in the yyyy年MM月dd日 form shown in the row.
		        		item.put("ItemDate",
		        				Utils.DateToStr(Utils.StrToDate(json.getJSONObject(i).getString("Date"), "yyyyMMdd"),"yyyy年MM月dd日"));
		        		// PushId is not bound to any row view; it is kept only so the click
		        		// handler can put it in the detail URL.
		        		item.put("PushId", json.getJSONObject(i).getString("PushId"));
		        		mPushList.add(item);
		        	}
		            
		        	// The response can arrive after the fragment has been detached; parsing still
		        	// runs, but no adapter is built when there is no activity.
		        	if(getActivity() == null) return;
		        	// 項目と動的に生成した項目用Viewを対応付けるアダプタ
		        	SimpleAdapter adapter = new SimpleAdapter(
		        			getActivity(),				// コンテキスト
		        			mPushList,					// データリスト
		        			R.layout.pushitem,			// アイテムが表示されるView
		        			new String[]{"ItemTitle", "ItemDate"},	// キー
		        			new int[]{R.id.pushItemTitle, R.id.pushItemDate}	// valueを表示するView ID
		                );
		        	// アダプタをListviewに設定
		        	mPushListView.setAdapter(adapter);
		        	// リストがクリックされた場合に呼び出されるリスナを設定
		        	mPushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        		// クリックされた場合に呼び出される
		        		@Override
		        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        			// クリックされたアイテムを取得します
		        			HashMap<String, String> item = (HashMap<String, String>) mPushListView.getItemAtPosition(position);
		        			Log.d(TAG,"Selected item index="+position);
		        			Log.d(TAG,"Selected item mTitle="+item.get("ItemTitle"));
		        			String branchId = getArguments().getString("branchId");
		        			// 画面遷移
		        			Bundle args = new Bundle();
		        			args.putInt("screenId", Screen.Web);
		        			// The query repeats the fixed request fields, but the id comes from
		        			// the application's uuid field and branchId is read again from the
		        			// arguments at click time.
		        			args.putString("url", NetworkAPI.getAppWebUrl("pushInfo") + "?s=12800&os=Android&id=" +
		        					getMMApplication().uuid+"&bid="+branchId+"&PushId="+mPushList.get(position).get("PushId"));
		            		args.putString("mTitle", "");
		            		((MainActivity)getActivity()).changeScreen(args);
		        		}
		        	});
		        }catch (JSONException e) {
		        	// 解析に失敗した場合のエラー
		            showPushListErrors();
		        } catch (Exception e) {
		        	// Errors other than JSON parsing are only logged, so the user sees no alert
		        	// for them.
		        	e.printStackTrace();
		        }
			}
		}, new ApiResponseHandler.OnFailureListener() {
			// A failed request shows the same alert as a parse error.
			@Override
			public void onFailure() {
				// エラー
				showPushListErrors();
			}
			
		}));
    }

	/**
	 * 一覧の取得に失敗した場合のアラート表示
	 */
	private void showPushListErrors() {
		// Shown through BaseFragment.showAlert with a fixed title, message and confirm button.
		String title = "エラーが発生しました";
		String message = "プッシュ詳細情報を取得できませんでした。申し訳ございませんが再度お試しください。";
		String button = "確認";
		showAlert(title, message, button);
	}
	
    @Override
    public boolean isPushBackStack() {
    	return true;
    }

}
