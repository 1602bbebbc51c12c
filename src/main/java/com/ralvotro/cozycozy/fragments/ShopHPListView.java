/*
 * Shows a tappable list of page titles for the branch named by the "branchId" argument, and opens
 * the chosen one in the web screen. Each onResume calls getShopHPList, which sends the "A14"
 * request, stores the whole reply on the application object, and fills hpListView through a
 * SimpleAdapter with one row per entry of Option.HPList. The click handler reads that stored reply
 * again to build the page URL from its BranchId and Code plus the tapped entry's HPId. When
 * offline the request is skipped silently, while parse errors and request failures show an alert.
 */
package com.ralvotro.cozycozy.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopHPListView extends BaseFragment {

    private static final String TAG = ShopHPListView.class.getSimpleName();

    /**
     * Set in onCreateView and filled in the response callback; onResume runs after onCreateView,
     * so it is non-null by the time the callback uses it.
     */
    private ListView hpListView;

    public ShopHPListView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
        View rootView = inflater.inflate(R.layout.shophplist, container, false);
        hpListView = (ListView) rootView.findViewById(R.id.shopHPListView);
        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here means the list reloads every time the fragment comes back to the front,
        // such as on return from the web screen.
        getShopHPList();
    }

    @Override
    public boolean isPushBackStack() { return true; }

    private void getShopHPList() {

        // The fragment must be created with arguments holding "branchId"; args is used below
        // without a null check.
        Bundle args = getArguments();

        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("bid", args.getString("branchId"));

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());

        // ネットワーク接続エラーチェック
        if (!api._networkStatus) {
            // Nothing is requested and no alert is shown, so the list keeps whatever adapter it
            // already had.
            return;
        }

        api.get("A14", params, this.<JSONObject>createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject( JSONObject hplistObj) {
                try {
                    Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject hplistObj)");

                    // Kept on the application object because the click handler below reads
                    // BranchId and Code from it at tap time.
                    getMMApplication().shopHPList = hplistObj;
                    // Expected shape is {"Option": {"HPList": [{"Title", "HPId"}, ...]}}; a
                    // missing key throws JSONException, which ends in the error alert.
                    JSONArray hplist = hplistObj.getJSONObject("Option").getJSONArray("HPList");
                    ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
                    for (int i=0; i <hplist.length(); i++) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        // One map per entry with the single key "ItemTitle", built in array order
                        // so row position equals the HPList index; a single entry without "Title"
                        // aborts the whole list.
                        item.put("ItemTitle", hplist.getJSONObject(i).getString("Title"));
                        listdata.add(item);
                    }

                    SimpleAdapter adapter = new SimpleAdapter(
                            getActivity(), listdata,
                            R.layout.shophpitem, new String[]{"ItemTitle"},
                            new int[]{R.id.shopHpTitle});

                    hpListView.setAdapter(adapter);

                    hpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                            HashMap item = (HashMap) hpListView.getItemAtPosition(pos);
                            Log.d(TAG, "Selected item index=" + pos);
                            Log.d(TAG, "Selected item mTitle=" + (String) item.get("ItemTitle"));
                            getMMApplication().shopHPListSelectedIndex = pos;

                            Bundle args = new Bundle();
                            args.putInt("screenId", Screen.Web);
                            String url = NetworkAPI.getWebUrl("web01");
                            try {
                                // For example, BranchId "5", HPId "9" and Code "ab" give
                                // base?bid=5&seq=9&c=ab; values are appended as they are, and if
                                // any key is missing the base URL opens without a query.
                                url = url + "?bid=" + getMMApplication().shopHPList.getString("BranchId")
                                        + "&seq=" + hplist.getJSONObject(pos).getString("HPId")
                                        + "&c=" + getMMApplication().shopHPList.getString("Code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            args.putString("url", url);
                            args.putString("mTitle", "");
                            ((MainActivity) getActivity()).changeScreen(args);
                        }
                    });
                } catch(JSONException e) {
                    // Only JSON errors reach the user; any other exception is just printed.
                    showShopHPListErrors();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showShopHPListErrors();
            }
        }));
    }

    private void showShopHPListErrors() {
        showAlert("エラーが発生しました",
                "店舗情報を取得できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }
}
