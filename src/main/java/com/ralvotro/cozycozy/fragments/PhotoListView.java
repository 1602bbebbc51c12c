/*
 * Shows a grid of photo thumbnails for the branch given by the "branchId" argument, with a filter
 * by category. onCreateView sets up a GridView over mPhotoInfos and starts a chain: getCategory
 * loads the categories, and only if it succeeds does completeLoadCategory call getPhotoList for
 * the current category, where "0" means all. The title's right button opens a single-choice dialog
 * built from mCategoryNames; a choice sets mCategoryID, relabels the button and reloads the
 * photos. Tapping a thumbnail starts PhotoActivity with the category, the tapped position and the
 * branch id.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.PhotoActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Category;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.PhotoInfo;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @brief 写真一覧
 */
public class PhotoListView extends BaseFragment {
    private static final String TAG = "PhotoListView";

    private GridAdapter mAdapter;
    /**
     * Categories in response order. Dialog index i maps to mCategories index i-1, because
     * mCategoryNames has the "all" entry added at index 0.
     */
    private List<Category> mCategories = new ArrayList<Category>();
    /**
     * Set only when the category response is read in full.
     */
    private String[] mCategoryNames;
    /**
     * "0" selects all photos; any other value is a CategoryId taken from the category response.
     */
    private String mCategoryID;
    /**
     * The adapter keeps a reference to this same list, so the photo callback clears and refills it
     * in place.
     */
    private List<PhotoInfo> mPhotoInfos = new ArrayList<PhotoInfo>();
    private Button mRightBtn;
    /**
     * Index of the dialog choice, so the dialog reopens with it selected; 0 is "all".
     */
    private int mCheckedItem = 0;

    private static class ViewHolder {
        ImageView imageView;
    }

    private static class GridAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<PhotoInfo> mPhotoInfos;

        public GridAdapter(Context c, List<PhotoInfo> photoInfo) {
            this.mContext = c;
            this.mPhotoInfos = photoInfo;
            this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.mPhotoInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mPhotoInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every bind asks Picasso for the thumbnail URL, so a recycled cell shows the placeholder
         * until its new image loads.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;

            if (convertView == null) {
                // Viewのインフレート
                view = this.mInflater.inflate(R.layout.photoitem, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView)view.findViewById(R.id.imageview);
                view.setTag(holder);
            } else {
                // タグを使ってviewHolderを取得
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            PhotoInfo info = (PhotoInfo)this.getItem(position);

            String Url = info.getThumbUrl();
            Picasso.with(this.mContext).load(Url)
                    .placeholder(R.drawable.loading_spinner)
                    .into(holder.imageView);

            return view;
        }
    }

    /**
     * The grid position is also the index into mPhotoInfos, so PhotoActivity receives the start
     * index within the current category's list. The fragment's arguments must hold "branchId".
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Bundle
            Bundle args = getArguments();

            Intent intent = new Intent(getActivity().getApplicationContext(), PhotoActivity.class);
            intent.putExtra("photoCategory", mCategoryID); // カテゴリー番号
            intent.putExtra("photoStart", position); // スタートデータ
            intent.putExtra("branchId", args.getString("branchId"));
            getActivity().startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.setTitle(6, "", null, "すべて▼");
        View view = inflater.inflate(R.layout.photolist, container, false);
        mRightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);
        // The right title button opens the category dialog.
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click Filter button");
                updatePhotoList();
            }
        });
        // Starts with all categories, so the first photo request asks for every photo.
        this.mCategoryID = "0";


        this.mAdapter = new GridAdapter(this.getActivity(), this.mPhotoInfos);
        GridView gridView = (GridView)view.findViewById(R.id.photoGrid);
        gridView.setAdapter(this.mAdapter);
        gridView.setOnItemClickListener(this.mOnItemClickListener);

        // Starts the chain: categories first, then photos.
        this.getCategory();

        ((MainActivity)this.getActivity()).selectBottomTab(R.id.buttonHome);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mAdapter = null;
    }

    //====================================================================================
    // service(BackEnd)セッター
    //------------------------------------------------------------------------------------
    private void getCategory() {
        // Bundle
        Bundle args = getArguments();

        // カテゴリ取得APIの設定と発行
        RequestParams params = new RequestParams();
        // Every request here needs the fragment's arguments with "branchId" for the "bid"
        // parameter.
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("bid", args.getString("branchId"));

        NetworkAPI api = NetworkAPI.sharedInstance(this.getActivity());
        // With no network, nothing is sent and no alert is shown; because the chain stops here,
        // the photos are not requested either.
        if(!api._networkStatus){
            return;
        }
        api.get("A23", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray json) {
                        // Rebuilds both category lists, with "すべて" (all) first and then each name
                        // in response order. The photo load starts only after the whole array is
                        // parsed; on a JSONException it shows the alert and never requests photos.
                        try {
                            Log.d(TAG, "A23 onApiRequestSuccess json=" + json.toString());
                            List<String> nameList = new ArrayList<String>();
                            mCategories.clear();

                            nameList.add("すべて");
                            for (int i = 0; i < json.length(); i++) {
                                Category category = new Category();
                                category.categoryId = json.getJSONObject(i).getString("CategoryId");
                                category.category = json.getJSONObject(i).getString("Category");
                                mCategories.add(category);
                                nameList.add(category.category);
                            }
                            mCategoryNames = nameList.toArray(new String[0]);

                            completeLoadCategory();

                        } catch (JSONException ex) {
                            showPhotoListErrors();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showPhotoListErrors();
            }
        }));
    }

    //------------------------------------------------------------------------------------
    private void getPhotoList() {
        // Bundle
        Bundle args = getArguments();

        // 写真一覧取得APIの設定と発行
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("bid", args.getString("branchId"));
        // The currently selected category; "0" asks for all of them.
        params.put("caid", mCategoryID);


        NetworkAPI api = NetworkAPI.sharedInstance(this.getActivity());
        if(!api._networkStatus){
            return;
        }
        api.get("A24", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray json) {
                        try {
                            Log.d(TAG, "A24 onApiRequestSuccess json=" + json.toString());
                            mPhotoInfos.clear();
                            // All five keys are required; a missing one stops the loop and shows
                            // the photos read before it with the error alert.
                            for (int i = 0; i < json.length(); i++) {
                                PhotoInfo info = new PhotoInfo();
                                info.setTitle(json.getJSONObject(i).getString("Title"));
                                info.setComment(json.getJSONObject(i).getString("Comment"));
                                info.setDate(json.getJSONObject(i).getString("Date"));
                                info.setImageUrl(json.getJSONObject(i).getString("Image"));
                                info.setThumbUrl(json.getJSONObject(i).getString("ThumbImage"));

                                Log.d(TAG, "Title:" + info.getTitle());
                                mPhotoInfos.add(info);
                            }

                            completeLoadData();
                        } catch (JSONException ex) {
                            // Refreshes the grid even on a parse error, so the photos read before
                            // the bad element are shown.
                            completeLoadData();
                            showPhotoListErrors();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showPhotoListErrors();
            }
        }));
    }

    /**
     * Runs once the categories are loaded and chains on to the photo request.
     */
    private void completeLoadCategory() {
        this.getPhotoList();
    }

    /**
     * Tells the grid that mPhotoInfos changed.
     */
    private synchronized void completeLoadData() {
        Log.d(TAG, "completeLoadData");
        mAdapter.notifyDataSetChanged();
    }

    //------------------------------------------------------------------------------------
    private void showPhotoListErrors() {
        showAlert("エラーが発生しました", "写真リストを取得できませんでした。" +
                "申し訳ございませんが再度お試しください。", "確認");
    };

    // ====================================================================================
    // 実行
    // ------------------------------------------------------------------------------------
    private void updatePhotoList() {
        // 選択ダイアログ
        new AlertDialog.Builder(getActivity())
                .setTitle("選択")
                .setSingleChoiceItems(mCategoryNames, mCheckedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: categories X and Y give the names "すべて", "X", "Y". Choosing
                        // which=2 sets the button to "Y▼" and mCategoryID to mCategories.get(1),
                        // Y's id, and then the photos are reloaded.
                        mCheckedItem = which;
                        mRightBtn.setText(mCategoryNames[which] + "▼");
                        // ダイアログを閉じる
                        dialog.dismiss();
                        // Index 0 is the added "all" entry and has no matching Category, so it
                        // maps straight to "0".
                        if (which == 0) {
                            mCategoryID = "0";
                        } else {
                            mCategoryID = mCategories.get(which-1).categoryId;
                        }
                        getPhotoList();
                    }
                })
                .create()
                .show();
    }

    @Override public boolean isPushBackStack() {
        return true;
    }
}
