/*
 * Loads the survey list for a branch and either opens a single survey directly in the web screen
 * or shows a tappable list of survey titles. onCreate fixes the branch ID from the arguments and
 * the app setting. onCreateView inflates the list and starts the A20 request. The response handler
 * replaces the branch ID with the server's value before building survey URLs from it, and sets the
 * back-stack flag that isPushBackStack reports. Parse errors and request failures both end in the
 * same error dialog.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EnqueteListView
 * アンケート一覧クラス
 *
 */
public class EnqueteListView extends BaseFragment {
    private static final String TAG = "EnqueteListView";

    private ListView mEnqueteListView;      // アンケートリストView
    /**
     * Kept after the response so the click listener can read the tapped row's EnqId; rows are
     * built in the same order, so the row position indexes this array directly.
     */
    private JSONArray mEnqueteList;         // アンケートリスト
    /**
     * Starts as the argument or "0", then is overwritten by the response's BranchId, so survey
     * URLs use the server's value.
     */
    private String mBranchId;               // 店舗ID
    /**
     * Set by the response: false when a single survey is opened directly, true once the list is
     * shown.
     */
    private boolean mIsSaveBackStack;       // バックスタック保持判定

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsSaveBackStack = false;
        // 引数からbranchId取得
        Bundle bundle = getArguments();
        // With no arguments at all, neither branch below runs and mBranchId is left unset.
        if (bundle != null) {
            // 店舗ID取得
            if (bundle.containsKey("branchId")) {
                // When the setting's branchFlag is 0 the passed branch is ignored and "0" is used;
                // any other value takes the argument as given.
                if (getMMApplication().setting.branchFlag == 0) {
                    mBranchId = "0";
                } else {
                    mBranchId = bundle.getString("branchId");
                }
                Log.d(TAG, "BranchId=" + mBranchId);
            } else {
                // A bundle without branchId also falls back to "0".
                mBranchId = "0";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
        // リストを表示
        View view = inflater.inflate(R.layout.enquetelist, container, false);

        // アンケートリスト
        mEnqueteListView = (ListView) view.findViewById(R.id.enqueteListView);
        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonHome);

        // アンケートリスト取得APIを実行
        getEnqueteList();

        return view;
    }

    /**
     * Builds the A20 request from the device UUID and the branch ID and installs both handlers;
     * when the shared NetworkAPI reports no network it returns without sending anything or showing
     * a dialog, so the list stays empty.
     */
    private void getEnqueteList() {
        // APIパラメータの設定
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext())
                .getDeviceUuid());
        params.put("bid", mBranchId);
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (!api._networkStatus) {
            return;
        }
        api.get("A20", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject json) {
                try {
                    Log.d(TAG, "A20 onApiRequestSuccess json=" + json.toString());

                    // BranchId取得
                    mBranchId = json.getString("BranchId");

                    // アンケートIDの取得
                    int uniqueEnqId = json.getInt("UniqueEnqId");
                    // アンケートが一つに決まっている場合は直接表示する
                    if (uniqueEnqId != 0) {
                        // A non-zero UniqueEnqId means the server picked one survey, so it opens
                        // straight away; e.g. BranchId "3" and UniqueEnqId 5 give the Enquete web
                        // URL + "?bid=3&eid=5&c=" + the setting's code.
                        mIsSaveBackStack = false;
                        Bundle bundle = new Bundle();
                        bundle.putInt("screenId", Screen.Web);
                        bundle.putString("url",
                                NetworkAPI.getAppWebUrl("Enquete") + "?bid=" + mBranchId +
                                        "&eid=" + json.getInt("UniqueEnqId")
                                        + "&c="
                                        + getMMApplication().setting.code);
                        bundle.putString("mTitle", "");
                        ((MainActivity) getActivity()).changeScreen(bundle);
                    } else {
                        // UniqueEnqId 0 means the user must choose; if Option or EnqList is
                        // missing, getJSONObject or getJSONArray throws JSONException and the
                        // error dialog shows.
                        mIsSaveBackStack = true;
                        // Optionチェック
                        JSONObject option = json.getJSONObject("Option");
                        mEnqueteList = option.getJSONArray("EnqList");

                        // アイテムを生成する
                        List<HashMap<String, String>> listMaps = new ArrayList<>();

                        // One map per survey, holding only its Title under ItemTitle, the key the
                        // adapter binds to enqueteName.
                        for (int i = 0; i < mEnqueteList.length(); i++) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("ItemTitle", mEnqueteList.getJSONObject(i).getString("Title"));
                            listMaps.add(hashMap);
                        }

                        // SimpleAdapter に設定（表示したいHashMap、レイアウトXML、Mapのキー、レイアウトのID）
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), listMaps, R.layout.enqueteitem,
                                new String[]{"ItemTitle"},
                                new int[]{R.id.enqueteName});
                        // リストに SimpleAdapter を設定
                        mEnqueteListView.setAdapter(adapter);

                        // タップリスナーの登録
                        mEnqueteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                                // タップ時の処理
                                try {
                                    // Here the tapped row's EnqId is read as a string, whereas the
                                    // direct path uses the integer UniqueEnqId; mBranchId is the
                                    // value stored from the response.
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("screenId", Screen.Web);
                                    // url
                                    bundle.putString("url",
                                            NetworkAPI.getAppWebUrl("Enquete") + "?bid="
                                                    + mBranchId + "&eid="
                                                    + mEnqueteList.getJSONObject(position).getString("EnqId")
                                                    + "&c=" + getMMApplication().setting.code);
                                    bundle.putString("mTitle", "");
                                    ((MainActivity) getActivity()).changeScreen(bundle);
                                } catch (JSONException e) {
                                    // A row whose EnqId can't be read only logs the trace: no
                                    // screen change and no dialog.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Any JSON problem while parsing or building the list, including a missing
                    // BranchId or UniqueEnqId, shows the error dialog.
                    e.printStackTrace();
                    showEnqueteListErrors();
                } catch (Exception e) {
                    // Other exceptions are only logged, so the screen stays as it is and the user
                    // is not told.
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // A request failure reported by the handler uses the same dialog as a parse error.
                showEnqueteListErrors();
            }
        }));
    }

    /**
     * エラーダイアログ表示
     */
    private void showEnqueteListErrors() {
        String title = "エラーが発生しました";
        String message = "アンケートリストを取得できませんでした。申し訳ございませんが再度お試しください。";
        String btnText = "確認";
        showAlert(title, message, btnText);
    }

    @Override
    public boolean isPushBackStack() {
        // Reflects the path the last response took; before any response arrives it is false.
        return mIsSaveBackStack;
    }
}
