/*
 * Fetches the exchange items for one branch and exchange type through A11, lists their names, and
 * opens the tapped item in the web screen. onCreate copies branchId and tp from the arguments, and
 * onCreateView starts the request. The success handler keeps both the whole response and its item
 * array, so the click listener can build the item URL later. The tap URL carries the response's
 * Code rather than a stored setting, and the screen always asks to be kept on the back stack.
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
 * ExchangeListView
 * 交換商品一覧クラス
 *
 */
public class ExchangeListView extends BaseFragment {
    private static final String TAG = "ExchangeListView";

    private ListView mExchangeListView;      // 交換商品リストView
    /**
     * Row positions index this array directly, since one list row is built per entry, in order.
     */
    private JSONArray mExchangeList;         // 交換商品リスト
    /**
     * The whole A11 response, kept so a tap can read its Code.
     */
    private JSONObject mExchangeObject;      // 交換商品オブジェクト
    private String mBranchId;               // 店舗ID
    private String mTp;                     // 交換種別

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 引数からbranchId、tp取得
        Bundle bundle = getArguments();
        // Either key may be missing; the matching field then stays null and is passed to
        // params.put as it is.
        if (bundle != null) {
            // 店舗ID取得
            if (bundle.containsKey("branchId")) {
                mBranchId = bundle.getString("branchId");
                Log.d(TAG, "BranchId=" + mBranchId);
            }
            // 交換種別取得
            if (bundle.containsKey("tp")) {
                mTp = bundle.getString("tp");
                Log.d(TAG, "Tp=" + mTp);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
        // リストを表示
        View view = inflater.inflate(R.layout.exchangelist, container, false);

        // 交換商品リスト
        mExchangeListView = (ListView) view.findViewById(R.id.exchangeListView);

        // 交換商品リスト取得APIを実行
        getExchangeList();

        return view;
    }

    private void getExchangeList() {
        // APIパラメータの設定
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext())
                .getDeviceUuid());
        Log.d(TAG, "udid=" + new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("tp", mTp);
        // The branch goes out under the key BranchId here, unlike the bid key used by the survey
        // request.
        params.put("BranchId", mBranchId);

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network the request is skipped silently and the list stays empty.
        if (!api._networkStatus) {
            return;
        }
        api.get("A11", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject json) {
                try {
                    Log.d(TAG, "A11 onApiRequestSuccess json=" + json.toString());

                    // Stored before the item list is parsed, so it is set even when Option or
                    // ItemList is missing.
                    mExchangeObject = json;

                    // 交換商品情報取得
                    mExchangeList = json.getJSONObject("Option").getJSONArray("ItemList");

                    // アイテムを生成する
                    List<HashMap<String, String>> listMaps = new ArrayList<>();

                    // Each row shows only the item's ItemName; one entry without a name aborts the
                    // whole list and shows the error dialog.
                    for (int i = 0; i < mExchangeList.length(); i++) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("ItemTitle", mExchangeList.getJSONObject(i)
                                .getString("ItemName"));
                        listMaps.add(hashMap);
                    }

                    // SimpleAdapter に設定（表示したいHashMap、レイアウトXML、Mapのキー、レイアウトのID）
                    SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                            listMaps, R.layout.exchangeitem,
                            new String[]{"ItemTitle"},
                            new int[]{R.id.exchangeTitle});
                    // リストに SimpleAdapter を設定
                    mExchangeListView.setAdapter(adapter);

                    // タップリスナーの登録
                    mExchangeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                            // タップ時の処理
                            // 交換商品画面に遷移
                            Bundle bundle = new Bundle();
                            bundle.putInt("screenId", Screen.Web);
                            // url
                            String url = NetworkAPI.getWebUrl("web02");

                            // If ItemId or Code can't be read, the += never completes, so url
                            // stays the bare web02 address and the screen still changes with it.
                            try {
                                // E.g. branch "3", type "1", ItemId "7" and Code "X" append
                                // "?bid=3&type=1&exid=7&c=X".
                                url += "?bid=" + mBranchId + "&type=" + mTp +
                                        "&exid=" + mExchangeList.getJSONObject(position)
                                        .getString("ItemId")
                                        + "&c=" + mExchangeObject.getString("Code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            bundle.putString("url", url);
                            bundle.putString("mTitle", "");
                            ((MainActivity) getActivity()).changeScreen(bundle);
                        }
                    });
                } catch (JSONException e) {
                    // JSON errors show the dialog without logging the trace; other exceptions are
                    // only logged.
                    showExchangeHPListErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // A request failure shows the same dialog as a parse error.
                showExchangeHPListErrors();
            }
        }));
    }

    /**
     * エラーダイアログ表示
     */
    private void showExchangeHPListErrors() {
        String title = "エラーが発生しました";
        String message = "交換商品情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        String ok = "確認";
        showAlert(title, message, ok);
    }

    @Override
    public boolean isPushBackStack() {
        // Always kept on the back stack, whatever the response.
        return true;
    }
}
