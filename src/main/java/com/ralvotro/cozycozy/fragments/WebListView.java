/*
 * Shows a list of link entries restored from JSON in the "WebList" shared preferences and opens
 * the tapped one according to its URL prefix. The entries are parsed once with Gson into mList,
 * which both the click handler and WebListAdapter read by position. App-scheme links become screen
 * changes through SchemeParse, and http links open the in-app web screen. mailto and tel links go
 * to mail and dialer activities, and map links are split into shop name, address and coordinates
 * for the map screen.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.SchemeParse;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.WebInfoList;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WebListView extends BaseFragment {
    private static final String TAG = "WebListView";

    /**
     * Parsed in onCreateView and shared with the adapter; cleared in onDestroyView.
     */
    WebInfoList mList = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG , "onCreateView");
        super.setTitle(6, "", null);
        View view = inflater.inflate(R.layout.weblist, container, false);
        SharedPreferences sharedPref = this.getActivity().getSharedPreferences("WebList",Activity.MODE_PRIVATE);
        String str = sharedPref.getString("WebListKey", "");
        Gson gson = new Gson();
        mList= gson.fromJson(str, WebInfoList.class);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "OnClick:" + mList.get(position).getUrl());
                // Prefixes are tested in order: the app scheme first, then "http" (which also
                // matches https), then mailto, tel and map. A URL that matches none of them is
                // ignored.
                String scheme = "jp.ajg.cozycozy://";

                Bundle bundle = new Bundle();
                String mUrl = mList.get(position).getUrl();
                if (mUrl.startsWith(scheme)) {
                    Bundle bundleData = new Bundle();
                    Uri uri = Uri.parse(mUrl);

                    int screenId = Screen.None;
                    HashMap<String, String> urlParamList = SchemeParse.parse(uri, getMMApplication().setting, getActivity().getApplicationContext());
    
                    for (String key : urlParamList.keySet()) {
                        String value = urlParamList.get(key);
                        switch(key) {
                        case "screenId":
                            screenId = Integer.parseInt(value);
                            break;
                        default:
                            bundleData.putString(key, value);
                            break;
                        }
                    }
                    // A screen change happens only when SchemeParse yields a screenId; otherwise
                    // the tap does nothing.
                    if (screenId != Screen.None) {
                        ((MainActivity) getActivity()).changeScreen(screenId, bundleData);
                    }
                    
                } else if (mUrl.startsWith("http")) {
                    // The web screen receives the raw URL and an empty title.
                    bundle.putInt("screenId", Screen.HomeWeb);
                    bundle.putString("url", mList.get(position).getUrl());
                    bundle.putString("mTitle", "");
                    ((MainActivity) getActivity()).changeScreen(Screen.HomeWeb, bundle);
                } else if (mUrl.startsWith("mailto")) {
                    Intent intent = new Intent();
                    // ACTION_SENDTO with mailto data targets mail apps; if none can start, a toast
                    // is shown.
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(mUrl));
                    try {
                        startActivity(intent);
                    } catch(Exception e) {
                        Toast.makeText(getActivity(), "メールを送ることに失敗しました。", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else if (mUrl.startsWith("tel")) {
                    // ACTION_DIAL only fills in the dialer and places no call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mUrl));
                    try {
                        startActivity(intent);
                    } catch(Exception e) {
                        Toast.makeText(getActivity(), "電話をかけることに失敗しました。", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else if (mUrl.startsWith("map")) {
                    // substring(4) drops "map" plus one separator character, and the rest is split
                    // on commas into name, address, latitude and longitude; "map:Cafe,Main
                    // St,35.1,139.2" gives four values whose coordinates are used directly.
                    String[] values = mUrl.substring(4).split(",");
                    String shopName="";
                    if(mUrl.substring(4).length()>0)
                    	shopName = values[0];
                    String shopAddress="";
                    if(values.length>1)
                    	shopAddress = values[1];
                    String shopLatitude  = "";
                    String shopLongitude = "";
                    // Only exactly four values use the given coordinates; "map:Cafe,Main St" gives
                    // two, so the address is geocoded instead, and three or five values also fall
                    // back to geocoding.
                    if (values.length == 4) {
                        shopLatitude    = values[2];
                        shopLongitude   = values[3];
                    } else {
                        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                        try {
                            List<Address> addresses;
                            // Only the first match is used; no match or an IOException leaves both
                            // coordinates as empty strings.
                            addresses = geocoder.getFromLocationName(shopAddress,1);
                            if (addresses!=null && addresses.size() > 0) {
                                Address addr = addresses.get(0);
                                shopLatitude = ""+addr.getLatitude();
                                shopLongitude = ""+addr.getLongitude();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    bundle.putString("shopName", shopName);
                    bundle.putString("shopAddress", shopAddress);
                    bundle.putString("shopLatitude", shopLatitude);
                    bundle.putString("shopLongitude", shopLongitude);
                    
                    ((MainActivity) getActivity()).changeScreen(Screen.HomeMap, bundle);
                }
            }
        });
        // The adapter reads the same list that the click handler indexes, so each position maps to
        // the same entry in both.
        WebListAdapter adapter = new WebListAdapter(getActivity(), mList);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the parsed list; onCreateView reads and parses the preferences again.
        mList = null;
    }

    /**
     * Static, so it holds no reference to the fragment; each row shows only the entry's title.
     */
    private static class WebListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private WebInfoList mWebInfoList;

        WebListAdapter(Context context, WebInfoList list) {
            mWebInfoList = list;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mWebInfoList.size();
        }

        public Object getItem(int position) {
            return mWebInfoList.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView titleText;
            
            // A recycled row keeps its TextView in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.web_list_item_layout, parent, false);
                titleText = (TextView)convertView.findViewById(R.id.textView);
                convertView.setTag(titleText);
            } else {
                titleText = (TextView)convertView.getTag();
            }
            
            titleText.setText(mWebInfoList.get(position).getTitle());
            
            return convertView;
        }
    }

    public boolean isPushBackStack() {
        return true;
    }
    
}
