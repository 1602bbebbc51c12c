/*
 * Fetches the branches that offer exchange items through A21 and routes the user to the exchange
 * item list for a branch. With exactly one branch in the response it moves straight to that list,
 * flagged as SingleShop and not kept on the back stack. Otherwise it fills a ShopBranchAdapter and
 * opens the list for whichever row is tapped. The exchange type from the arguments is passed on
 * unchanged, and the branch list is a field so the click listener reads the same entries the
 * adapter shows.
 */
package com.ralvotro.cozycozy.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.ShopBranchInfo;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ShopBranchAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExchangeShopListView
 * 交換商品店舗一覧クラス
 *
 */
public class ExchangeShopListView extends BaseFragment {
    private static final String TAG = "ExchangeShopListView";

    private ListView mBranchListView;           // 店舗リストView
    /**
     * Created in the constructor so it is never null when the response or a tap arrives; cleared
     * before each refill.
     */
    private List<ShopBranchInfo> mShopBranchList;   // 店舗リスト
    /**
     * Reset to false on every onCreateView, then set by the path the response takes.
     */
    private boolean mIsPushBackStack;           // バックスタック保持判定
    /**
     * The exchange type from the tp argument, only forwarded to the next screen; null when the
     * argument is missing.
     */
    private String mTp;

    public ExchangeShopListView() {
        mShopBranchList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 引数からtp取得
        Bundle bundle = getArguments();
        if (bundle != null) {
            // 交換種別
            if (bundle.containsKey("tp")) {
                mTp = bundle.getString("tp");
                Log.d(TAG, "tp=" + mTp);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.setTitle(6, "", "戻る");
        // Reset here so that a choice from an earlier response does not carry over to a recreated
        // view before the new response arrives.
        mIsPushBackStack = false;
        // 店舗リストを表示
        View view = inflater.inflate(R.layout.branchlist, container, false);

        // 店舗リスト
        mBranchListView = (ListView) view.findViewById(R.id.branchListView);

        // 店舗リスト取得APIを実行
        getBranchList();
        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonAccount);
        return view;
    }

    private void getBranchList() {
        // APIパラメータの設定
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext())
                .getDeviceUuid());
        params.put("svcid", "9");

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network nothing is requested and no dialog appears.
        if (!api._networkStatus) {
            return;
        }
        api.get("A21", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(final JSONArray json) {
                try {
                    Log.d(TAG, "A21 onApiRequestSuccess json=" + json.toString());

                    // Jsonが1データのみの場合
                    if (json.length() == 1) {
                        // Exactly one branch skips the list; zero or several entries take the list
                        // path, so an empty response shows an empty list.
                        mIsPushBackStack = false;
                        JSONObject obj = json.getJSONObject(0);

                        // 店舗ID取得
                        String id = obj.getString("BranchId");
                        // 交換商品リスト画面へ遷移
                        Bundle bundle = new Bundle();
                        bundle.putInt("screenId", Screen.AccountExchangeList);
                        bundle.putString("tp", mTp);
                        bundle.putString("mTitle", "");
                        // 店舗IDの付与
                        bundle.putString("branchId", id);
                        // Only this direct route sets SingleShop; the tapped-row route below does
                        // not.
                        bundle.putBoolean("SingleShop", true);
                        ((MainActivity) getActivity()).changeScreen(bundle);
                    } else {
                        mIsPushBackStack = true;
                        // Cleared so that reloading does not append a second copy of the branches.
                        // If a later entry lacks a field, the entries added before it stay in the
                        // list, no adapter is set, and the error dialog shows.
                        mShopBranchList.clear();
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);

                            // 店舗情報作成
                            ShopBranchInfo shopBranch = new ShopBranchInfo();
                            // All five keys are required; getString throws JSONException on any
                            // missing key.
                            shopBranch.branchId = obj.getString("BranchId");
                            shopBranch.name = obj.getString("BranchName");
                            shopBranch.address = obj.getString("Address");
                            shopBranch.image = obj.getString("BranchImage");
                            shopBranch.thumbUrl = obj.getString("ThumbImage");

                            mShopBranchList.add(shopBranch);
                        }

                        ShopBranchAdapter adapter = new ShopBranchAdapter(getActivity(), mShopBranchList);
                        mBranchListView.setAdapter(adapter);

                        // タップリスナーの登録
                        mBranchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                                // タップ時の処理
                                // 交換商品リスト画面に遷移
                                // IDを取得
                                String id = mShopBranchList.get(position).branchId;

                                // The row position maps straight to mShopBranchList because the
                                // adapter was built on that same list.
                                Bundle bundle = new Bundle();
                                bundle.putInt("screenId", Screen.AccountExchangeList);
                                bundle.putString("tp", mTp);
                                bundle.putString("mTitle", "");
                                // 店舗IDの付与
                                bundle.putString("branchId", id);
                                ((MainActivity) getActivity()).changeScreen(bundle);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Parse errors show the dialog; other exceptions are only logged.
                    showShopHPListErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new
                          ApiResponseHandler.OnFailureListener() {
                              @Override
                              public void onFailure() {
                                  // A request failure shows the same dialog as a parse error.
                                  showShopHPListErrors();
                              }
                          }));
    }

    /**
     * エラーダイアログ表示
     */
    private void showShopHPListErrors() {
        String title = "エラーが発生しました";
        String message = "店舗情報を取得できませんでした。申し訳ございませんが再度お試しください。";
        String btnText = "確認";
        showAlert(title, message, btnText);
    }

    @Override
    public boolean isPushBackStack() {
        // False until a response takes the list path.
        return mIsPushBackStack;
    }
}
