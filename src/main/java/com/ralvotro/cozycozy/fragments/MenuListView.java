/*
 * Lists one branch's menu items, grouped by category, with a title-bar button that filters by
 * category. Each resume fetches the categories (A40) and builds the dialog labels with an all
 * entry at index 0. It then fetches the menu items (A41) for the selected filter and rebuilds the
 * adapter. mCheckedItem ties these steps together: 0 means all categories, and any other value n
 * picks mCategoryList entry n-1. Choosing a filter writes it back to the arguments as
 * "CategoryID", and tapping a row opens the MenuInfo screen with that row's item.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Category;
import com.ralvotro.cozycozy.common.MenuInfo;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MenuListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class MenuListView extends BaseFragment {
    private static final String TAG = "MenuListView";

    /**
     * Filled from A40 in server order; entry i here corresponds to dialog index i+1.
     */
    private List<Category> mCategoryList = new ArrayList<Category>();
    /**
     * A flat list of every item from A41 across all returned categories, in response order; row
     * taps index into it directly.
     */
    private List<MenuInfo> mMenuInfoList = new ArrayList<MenuInfo>();

    private ExpandableStickyListHeadersListView mListView;
    /**
     * Dialog labels. Index 0 is "すべて" and the rest follow mCategoryList, so this array is always
     * one longer than that list.
     */
    private String[] mCategoryNames;
    /**
     * Index into mCategoryNames, not a server category id.
     */
    private int mCheckedItem = 0;
    private MenuListAdapter mMenuListAdapter;
    private Button mRightBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        super.setTitle(6, "", null, "");
        View rootView = inflater.inflate(R.layout.menulist, container, false);

        Bundle bundle = getArguments();
        // Restores a filter that the chooser stored earlier in this fragment's arguments; without
        // one, the list starts on all categories.
        if (bundle.containsKey("CategoryID")) {
            mCheckedItem = bundle.getInt("CategoryID");
        } else {
            mCheckedItem = 0;
        }

        mListView = (ExpandableStickyListHeadersListView) rootView.findViewById(R.id.menuListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Log.d(TAG, "Selected item index=" + arg2);

                Bundle bundle = new Bundle();
                bundle.putInt("screenId", Screen.MenuInfo);
                // The click position arg2 is used directly as an index into mMenuInfoList.
                bundle.putSerializable("menuInfo", mMenuInfoList.get(arg2));
                bundle.putString("mTitle", "");
                ((MainActivity)getActivity()).changeScreen(Screen.MenuInfo, bundle);
            }
        });

        mRightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Click Filter button");
                // Opens the category chooser built from mCategoryNames, which is set only after
                // A40 succeeds.
                updateCategoryList();
            }
        });
        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so categories and items are reloaded each time the screen returns
        // to the front.
        getCategory();
    }

    private void getCategory() {
        Log.d(TAG, "getCategory");

        Bundle bundle = getArguments();

        // コードをサーバーにパラメーター付きでGetリクエストする
        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", "1.9");
        params.put("bid", bundle.getString("branchId"));

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network the request is skipped without an alert, and the lists keep their
        // previous contents.
        if (!api._networkStatus) return;

        Log.d(TAG, params.toString());
        api.get("A40", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray jsonArray) {
                try {
                    Log.d(TAG, "A40 onApiRequestSuccess json=" + jsonArray.toString());

                    // Cleared before refilling, so repeated resumes do not duplicate categories.
                    mCategoryList.clear();
                    List<String> categoryNames = new ArrayList<String>();
                    categoryNames.add("すべて");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Category category = new Category();
                        category.categoryId = jsonArray.getJSONObject(i).getString("CategoryId");
                        category.category  = jsonArray.getJSONObject(i).getString("Category");
                        mCategoryList.add(category);

                        // カテゴリ無しで、空白の場合は、カテゴリーなし　と表示
                        String name = category.category;
                        if(name.length() == 0) {
                            name = "カテゴリーなし";
                        }
                        categoryNames.add(name);
                    }
                    mCategoryNames = categoryNames.toArray(new String[0]);

                    // The index may come from the arguments. For example, a saved 3 labels the
                    // button with the third server category, mCategoryList entry 2.
                    mRightBtn.setText(mCategoryNames[mCheckedItem] + "▼");

                    // Items are fetched only after the categories arrive, because getMenuList maps
                    // mCheckedItem through mCategoryList.
                    getMenuList();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showGetMenuListErrors();
            }
        }));
    }

    private void getMenuList() {
        // コード、カテゴリーをサーバーにパラメーター付きでGetリクエストする
        String categoryId;
        // Index 0 sends CaId "0" for all categories. Index 2 sends the categoryId of mCategoryList
        // entry 1.
        if (mCheckedItem == 0) {
            categoryId = "0";
        } else {
            categoryId = mCategoryList.get(mCheckedItem-1).categoryId;
        }

        Bundle bundle = getArguments();
        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", "1.9");
        params.put("CaId", categoryId);
        params.put("bid", bundle.getString("branchId"));

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (!api._networkStatus) return;


        api.get("A41", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray jsonArray) {
                // On a JSONException the adapter is rebuilt from the items parsed so far, and an
                // alert is shown.
                mMenuInfoList.clear();
                JSONObject jsonObject;
                try {
                    Log.d(TAG, "A31 onApiRequestSuccess json=" + jsonArray.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Each top-level element is one category. Its name and id are passed into
                        // every MenuInfo built from its MenuList, and an element without a
                        // MenuList adds no items.
                        String categoryName = jsonObject.getString("Category");
                        String categoryId = jsonObject.getString("CategoryId");

                        if (jsonObject.has("MenuList")) {
                            JSONArray menuInfoList = jsonObject.getJSONArray("MenuList");
                            for (int j = 0; j < menuInfoList.length(); j++) {
                                jsonObject = menuInfoList.getJSONObject(j);
                                MenuInfo menuInfo = new MenuInfo(categoryName, categoryId, jsonObject);
                                mMenuInfoList.add(menuInfo);
                            }
                        }
                    }

                    // The adapter is rebuilt from scratch rather than updated, so the list always
                    // reflects the current mCheckedItem.
                    setupMenuListAdapter();

                } catch (JSONException e) {
                    setupMenuListAdapter();
                    showGetMenuListErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showGetMenuListErrors();
            }
        }));
    }

    private void showGetMenuListErrors() {
        showAlert("エラーが発生しました", "メニューリストを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    private void updateCategoryList() {
        new AlertDialog.Builder(getActivity())
                .setTitle("選択")
                .setSingleChoiceItems(mCategoryNames, mCheckedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "which" is the dialog index, so it uses the same all-at-0 scheme as
                        // mCheckedItem.
                        mCheckedItem = which;

                        Bundle bundle = getArguments();
                        // Stored in the arguments so onCreateView restores the same filter if the
                        // view is rebuilt.
                        bundle.putInt("CategoryID", mCheckedItem);

                        mRightBtn.setText(mCategoryNames[which] + "▼");

                        dialog.dismiss();
                        // Only the items are refetched; the category list stays as last loaded.
                        getMenuList();
                    }
                })
                .create()
                .show();

    }
    @Override
    public boolean isPushBackStack() {
        return true;
    }

    private void setupMenuListAdapter(){
        // With all selected, the adapter gets every category. Otherwise it gets a one-element list
        // holding the chosen category. mMenuInfoList is passed unchanged in both cases.
        if (mCheckedItem == 0){
            mMenuListAdapter = new MenuListAdapter(getActivity(), mCategoryList, mMenuInfoList);
        } else {
            List<Category> category = new ArrayList<Category>();
            category.add(mCategoryList.get(mCheckedItem-1));
            mMenuListAdapter = new MenuListAdapter(getActivity(), category, mMenuInfoList);
        }
        mListView.setAdapter(mMenuListAdapter);
    }
}
