/*
 * Lists the scratch-card history for the branch given in the "bid" argument and lets the user open
 * one entry. onCreateView creates an empty list, wraps it in a ScratchHistoryAdapter and starts
 * request "A26". The callback appends one ScratchDescription per JSON entry to that same list and
 * then notifies the adapter. A tap passes the chosen ScratchDescription as a Parcelable to the
 * ScratchHistoryUse screen.
 */
package com.ralvotro.cozycozy.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ScratchDescription;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchHistoryListView extends BaseFragment {
    private static final String TAG = ScratchHistoryListView.class.getSimpleName();
    
    private ScratchHistoryAdapter mAdapter;
    private ArrayList<ScratchDescription> mScratchList;

    /**
     * The position indexes mScratchList directly; this is valid because the adapter reads the same
     * list object.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ScratchDescription scratch = mScratchList.get(position);

            Bundle b = new Bundle();
            // The use screen reads the entry back from its "scratch" argument.
            b.putInt("screenId",Screen.ScratchHistoryUse);
            b.putParcelable("scratch", scratch);
            ((MainActivity)getActivity()).changeScreen(b);
        }
    };

    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
       
        super.setTitle(6, "", null);

        View v = inflater.inflate(R.layout.scratchhistory, container, false);
        // A new list is created for each view creation, so a recreated view starts empty until the
        // new request finishes.
        mScratchList = new ArrayList<ScratchDescription>();
        
        ListView lv = (ListView)v.findViewById(R.id.scratchList);

        lv.setOnItemClickListener(mOnItemClickListener);
        mAdapter = new ScratchHistoryAdapter(getActivity(), mScratchList);
        lv.setAdapter(mAdapter);
        
        // The history is fetched once per view creation, not on every resume, so returning from
        // the use screen shows the entries already loaded when the view was kept.
        getScratchHistory();

        MainActivity main = (MainActivity) getActivity();
        main.selectBottomTab(R.id.buttonHome);

        return v;
    }
    
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    
	    // Drops the adapter reference when the view goes away.
	    mAdapter = null;
	}
	

    /** スクラッチ一覧を取得  */
    private void getScratchHistory() {
        Bundle b = getArguments();
        RequestParams params = new RequestParams();
        params.put("s","12800");
        params.put("os","Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        
        // This screen expects the branch id under the key "bid", not "branchId".
        params.put("bid", b.getString("bid"));

        final NetworkAPI _network = NetworkAPI.sharedInstance(getActivity());
        // When the network is reported unavailable, the list stays empty and no alert is shown.
        if(!_network._networkStatus) return;

        // リクエスト送信
        _network.get("A26", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
			@Override
			public void onJsonArray(JSONArray json) {
		        try {
		        	int len = json.length();
		        	// Entries are appended in server order. A JSONException partway through shows
		        	// the earlier entries with the error alert.
		        	for (int i = 0; i < len; i++) {
		        		JSONObject obj = json.getJSONObject(i);
		        		ScratchDescription sd = new ScratchDescription(obj);
		        		mScratchList.add(sd);
		        	}
		        	// 全てのデータを取得したのでアダプタに読み込みデータ更新を通知
		        	mAdapter.notifyDataSetChanged();

		        } catch (JSONException e) {
		            mAdapter.notifyDataSetChanged();
		            showGetScratchErrors();
		        } catch (Exception e) {
		        	// Errors other than JSON parsing are only logged; rows already appended stay
		        	// in the list but the adapter is not notified.
		        	e.printStackTrace();
		        }
			}
		}, new ApiResponseHandler.OnFailureListener() {
			@Override
			public void onFailure() {
				// エラー
				showGetScratchErrors();
			}
			
		}));
    }
    
	/**
	 * スクラッチ一覧の取得に失敗した場合のアラート表示
	 */
	private void showGetScratchErrors() {
		String title = "エラーが発生しました";
		String message = "申し訳ございませんが再度お試しください。";
		String button = "確認";
		showAlert(title, message, button);
	}
 
	
    @Override
    public boolean isPushBackStack() {
        return true;
    }

	
	/**
	 * Holds the fragment's own list rather than a copy, so the fragment appends entries and then
	 * calls notifyDataSetChanged to make them visible.
	 */
	private static class ScratchHistoryAdapter extends BaseAdapter {

		private ArrayList<ScratchDescription> mList;
		private LayoutInflater mInflater;

		public ScratchHistoryAdapter(Context context, ArrayList<ScratchDescription> list) {
			super();

			mList = list;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Each new row is inflated once, and its two TextViews are cached in a ViewHolder
			// stored as the view's tag; recycled rows reuse them without another findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.scratchhistoryitem, parent, false);
	            holder = new ViewHolder();
                holder.mTextView = (TextView)convertView.findViewById(R.id.textView);
                holder.mExpiryDateView = (TextView)convertView.findViewById(R.id.expiryDateView);
                convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			ScratchDescription scratch = mList.get(position);
			String date = scratch.getExpiryDate();
			String expiryDate;

			// An expiry of "0" means no limit; any other value is taken as yyyyMMdd and becomes
			// yyyy年MM月dd日まで. A string shorter than six characters throws
			// StringIndexOutOfBoundsException here.
			if (date.equals("0")) {
				expiryDate = "期限なし";
			} else {
				expiryDate = date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6) + "日まで";
			}
			
			holder.mTextView.setText(scratch.getText());
			holder.mExpiryDateView.setText(expiryDate);

			return convertView;
		}

	}
	
	/**
	 * Static so that it holds no reference to the fragment; it only caches a row's two views.
	 */
	private static class ViewHolder {
		public TextView mTextView;
		public TextView mExpiryDateView;
	}

}
