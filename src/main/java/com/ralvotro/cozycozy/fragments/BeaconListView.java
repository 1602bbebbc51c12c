/*
 * Lists the beacon notifications still kept in local history and opens a web page for one when it
 * is tapped. getBeaconList first deletes records older than the beacon interval, then maps each
 * remaining record to its title, formatted receive time and id for a SimpleAdapter. A tap looks
 * the record up again by id and opens the Web screen with a BW01 URL that carries the device id
 * and the beacon's ser, maj, min and receive time. The left title-bar button returns to the
 * BottomInfo screen.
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
import android.widget.TextView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.beacon.BeaconDB;
import com.ralvotro.cozycozy.beacon.BeaconHistory;
import com.ralvotro.cozycozy.beacon.BeaconHistoryDAO;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Utils;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.NetworkAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BeaconListView extends BaseFragment
{
	private static final String TAG = "BeaconListView";

	private ListView beaconListView;
	/**
	 * One map per history record, in findAll order, holding ItemTitle, ItemDate and BeaconId; list
	 * positions match the ListView rows.
	 */
	private ArrayList<HashMap<String, String>> beaconList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    // Takes over the left button of the title bar, which belongs to the activity's layout
	    // rather than this fragment's view.
	    Button leftBtn = (Button) ((MainActivity)this.getActivity()).getMainTitleFrameLayout().findViewById(R.id.main_title_leftBtn);
	    leftBtn.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	            Log.d(TAG, "Left Button Clicked");
	            changeScreen(Screen.BottomInfo);
	        }
	    });
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) 
	{
		super.setTitle(6, "", "戻る");
	    View rootView = inflater.inflate(R.layout.beaconlist, container, false);

	    beaconListView = (ListView) rootView.findViewById(R.id.beaconListView);
	    
	    this.getBeaconList();

	    MainActivity mainActivity = (MainActivity)this.getActivity();
	    mainActivity.selectBottomTab(R.id.buttonInfo);

	    return rootView;
	}

	private void getBeaconList()
	{
        BeaconHistoryDAO dao = BeaconDB.getInstance().getBeaconHistoryDAO();

        // Delete history for exceeded beacon_interval
        dao.deleteAllBeforeTime(new Date().getTime() - BeaconDB.getInstance().getBeaconInterval());

        final List<BeaconHistory> beaconHistories = dao.findAll();
        beaconList = new ArrayList<HashMap<String, String>>();
        
    	HashMap<String, String> hashMap;
    	
        for (BeaconHistory beacon :beaconHistories) {
        	hashMap = new HashMap<String, String>();
        	hashMap.put("ItemTitle", beacon.title);
            hashMap.put("ItemDate", Utils.DateToStr(new Date(beacon.receive_at), "yyyy年MM月dd日 HH:mm"));
            hashMap.put("BeaconId", String.valueOf(beacon.id));

            beaconList.add(hashMap);
        }

        // final so it can be used in the closure
        final int color = this.getMMApplication().setting.textColor;
        SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),
                beaconList,
                R.layout.pushitem,
                new String[] {"ItemTitle", "ItemDate"},
                new int[] {R.id.pushItemTitle, R.id.pushItemDate}
        );
        // Colors only the views tagged "date" with the configured text color; returning false lets
        // SimpleAdapter still set the text itself.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (((String) view.getTag()).equals("date")) {
                    ((TextView)view).setTextColor( color );
                }

                return false;
            }
        });
        beaconListView.setAdapter(adapter);
        beaconListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String,String> item = (HashMap<String,String>)beaconListView.getItemAtPosition(position);
                Log.d(TAG, "Selected item index=" + position);
                Log.d(TAG, "Selected item mTitle=" + item.get("ItemTitle"));

                // A row whose id cannot be parsed is ignored.
                int beaconId = 0;
                try {
                    beaconId = Integer.parseInt(beaconList.get(position).get("BeaconId"));
                } catch(Exception e) {
                    return;
                }

                // The record is fetched again because it may have been deleted since the list was
                // built; in that case the tap does nothing.
                final BeaconHistory beacon = dao.findById(beaconId);
                if(beacon == null) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("screenId", Screen.Web);

                String url = NetworkAPI.getAppWebUrl("BW01");

                url += "?s=" + "12800";
                url += "&os=Android";
                // The device id comes from the application's stored uuid.
                url += "&id=" + BeaconListView.this.getMMApplication().uuid;
                url += "&ser=" + beacon.ser;
                url += "&maj=" + beacon.maj;
                url += "&min=" + beacon.min;
                // The receive time goes into seq as yyyyMMddHHmmss, with no separators.
                url += "&seq=" + Utils.DateToStr(new Date(beacon.receive_at), "yyyyMMddHHmmss");

                bundle.putString("url", url);
                bundle.putString("mTitle", "");
                ((MainActivity) BeaconListView.this.getActivity()).changeScreen(bundle);
            }
        });
    }


}
