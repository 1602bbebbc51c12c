/*
 * Runs the shop screen in one of two ways, chosen in onResume from the shopListCount setting. With
 * more than one shop, getCategory fetches the categories (A38), then completeLoadCategory calls
 * getShopList, which fetches the shops (A39) for the chosen category, fills mShopInfos and builds
 * a sticky-header list or a grid adapter. Otherwise getSingleShop fetches the shops and opens the
 * first one's detail screen at once. mCheckedItem holds the selection and is shared by these
 * steps: 0 means all categories and n means mCategories[n-1]. An optional map marks the user's
 * position and nearby shops, and a tap on a marker's info window opens the matching shop's detail
 * screen.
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
import android.widget.GridView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Category;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.ShopInfo;
import com.ralvotro.cozycozy.common.ShopLocation;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.fragments.common.OnNearShopListCallback;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ShopGridAdapter;
import com.ralvotro.cozycozy.view.common.ShopListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class ShopListView extends BaseFragment implements OnMapReadyCallback, OnNearShopListCallback,
        GoogleMap.OnInfoWindowClickListener {

    /**
     * Set in onMapReady and null until then, which onLocationUpdate checks before drawing.
     */
    private GoogleMap mGoogleMap;
    private LatLng latLng;
    /**
     * Maps each marker ID to the shop it marks, so onInfoWindowClick can go from a tapped marker
     * to its shop. Entries are only added, even when the map is cleared.
     */
    private HashMap<String, ShopLocation> mShopLocationMap;
    /**
     * Current coordinates as strings taken from MainActivity and parsed with Double.parseDouble
     * whenever a position marker is placed.
     */
    private String mLatitude;
    private String mLongitude;
    private Button mRightBtn;
    private String mShopID;
    /**
     * Value reported by isPushBackStack: true on the multi-shop path and false on the single-shop
     * path, as set in onResume.
     */
    private boolean mIsPushBackStack;
    /**
     * 0 shows the list view and any other value shows the grid. It is copied from settings in
     * onCreateView and read again by setupShopListAdapter.
     */
    private int mShopListDisplayMethod;
    private GridView mGridView;

    /**
     * Categories in A38 response order. Index i here matches index i+1 of mCategoryNames and of
     * mCheckedItem.
     */
    private List<Category> mCategories = new ArrayList<Category>();
    /**
     * Shops from the last A39 response, which the list and grid click handlers index by position.
     * In grid mode with a category chosen, setupShopListAdapter replaces it with the filtered
     * subset.
     */
    private List<ShopInfo> mShopInfos = new ArrayList<ShopInfo>();
    private ShopListAdapter mShopListAdapter;
    private ExpandableStickyListHeadersListView mListView;

    private ShopGridAdapter mShopGridAdapter;
    private View mMapView;
    /**
     * Becomes true once the map has drawn the current position. After that, onResume refreshes the
     * nearby shops and onLocationUpdate skips redrawing.
     */
    private boolean mMapShow;
    /**
     * Category dialog entries: one fixed first label followed by one name per category. Stays null
     * until A38 succeeds.
     */
    private String[] mCategoryNames;
    /**
     * Selected index into mCategoryNames, where 0 is the first, all-categories entry.
     */
    private int mCheckedItem = 0;

    private static final String TAG = "ShopListView";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        mMapShow = false;
        mShopLocationMap = new HashMap<>();

        // These coordinates are read again in onMapReady and onLocationUpdate, because the
        // activity's location may change after creation.
        mLatitude = ((MainActivity) getActivity()).getLatitude();
        mLongitude = ((MainActivity) getActivity()).getLongitude();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mIsPushBackStack = false;
        View v = inflater.inflate(R.layout.shoplist, container, false);

        Bundle args = getArguments();
        // Restores the selection that updateShopList writes into the arguments, so a recreated
        // view keeps the chosen category. The arguments must be non-null here.
        if (args.containsKey("CategoryID")) {
            mCheckedItem = args.getInt("CategoryID");

        } else {
            mCheckedItem = 0;
        }

        mMapView = v.findViewById(R.id.mapView);
        // A value of 0 removes the map from the layout. Otherwise INVISIBLE keeps the map's space
        // but hides it until a known location makes it VISIBLE.
        if (getMMApplication().setting.nearShopMap == 0) {
            mMapView.setVisibility(View.GONE);
        } else {
            mMapView.setVisibility(View.INVISIBLE);
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            // onMapReady is called later, once the map is ready.
            mapFragment.getMapAsync(this);
        }

        // listen the list, show the corresponding store when click one store
        mListView = (ExpandableStickyListHeadersListView) v.findViewById(R.id.shopListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d(TAG, "Selected item index=" + position);

                // Uses the row position as an index into mShopInfos, so the adapter must list the
                // shops in the same order as that list.
                ShopInfo shopinfo = mShopInfos.get(position);
                Bundle b = new Bundle();
                b.putInt("screenId", Screen.ShopInfo);
                b.putSerializable("shopInfo", shopinfo);
                b.putString("mTitle", "");
                ((MainActivity) getActivity()).changeScreen(Screen.ShopInfo, b);

            }
        });

        mGridView = (GridView) v.findViewById(R.id.shopGridView);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In grid mode with a category chosen, mShopInfos is the same filtered list the
                // grid adapter received, so positions line up.
                ShopInfo shopinfo = mShopInfos.get(position);
                Bundle b = new Bundle();
                b.putInt("screenId", Screen.ShopInfo);
                b.putSerializable("shopInfo", shopinfo);
                b.putString("mTitle", "");
                ((MainActivity) getActivity()).changeScreen(Screen.ShopInfo, b);
            }
        });
        // Show either the list or the grid depending on the app setting
        mShopListDisplayMethod = getMMApplication().setting.shopListDisplayMethod;
        if (mShopListDisplayMethod == 0) {
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }

        // The right title button opens the category filter
        mRightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);

        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click Filter button");

                // Opens the category choice dialog. The dialog relies on mCategoryNames, which A38
                // fills.
                updateShopList();
            }
        });
        mRightBtn.setTextColor(getMMApplication().setting.headerTextColor);

        // Select the shop tab
        ((MainActivity) getActivity()).selectBottomTab(R.id.buttonShop);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // More than one shop takes the category and list path. Otherwise the single-shop path
        // navigates straight to a detail screen.
        if (getMMApplication().setting.shopListCount > 1) {
            mIsPushBackStack = true;

            super.setTitle(Constants.HEADER_TITLE, "", null, "");

            // Runs on every resume, so returning from a detail screen reloads both the categories
            // and the shops.
            getCategory();

        } else {
            mIsPushBackStack = false;

            getSingleShop();

        }

        // Set only after the map first showed a position; this redraws the nearby-shop markers on
        // each later resume.
        if (mMapShow) {
            getNearShopList(this);
        }
    }

    /**
     * Requests every category (CaId "0"), takes the first shop of the first category group and
     * opens its detail screen with the SingleShop flag.
     */
    private void getSingleShop() {

        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", "1.9");
        params.put("CaId", "0");

        NetworkAPI networkapi = NetworkAPI.sharedInstance(getActivity());
        // With no network the method returns without a request, an alert or a screen change.
        // getCategory and getShopList do the same.
        if (networkapi._networkStatus == false) {
            return;
        }
        networkapi.get("A39", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray jsonarray) {
                try {

                    Log.d(TAG, "A39 onApiRequestSuccess json=" + jsonarray.toString());

                    ShopInfo shopInfo = null;
                    // An empty response array throws JSONException here, which shows the error
                    // alert.
                    JSONObject jsonObject = jsonarray.getJSONObject(0);
                    String category = jsonObject.getString("Category");
                    String categoryId = jsonObject.getString("CategoryId");

                    // If the first group has no ShopList, shopInfo stays null and is put into the
                    // bundle as null.
                    if (jsonObject.has("ShopList")) {
                        JSONArray jsonArrayShop = jsonObject.getJSONArray("ShopList");
                        JSONObject jsonObjectShop = jsonArrayShop.getJSONObject(0);
                        shopInfo = new ShopInfo(category, categoryId, jsonObjectShop);
                    }
                    Bundle b = new Bundle();
                    b.putInt("screenId", Screen.ShopInfo);
                    b.putSerializable("shopInfo", shopInfo);
                    b.putString("mTitle", "");
                    b.putBoolean("SingleShop", true);
                    ((MainActivity) getActivity()).changeScreen(Screen.ShopInfo, b);

                } catch (JSONException e) {
                    showGetShopListErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                showGetShopListErrors();
            }
        }));

    }

    /**
     * Fetches the categories. Each element of the A38 array holds a CategoryId and a Category
     * name.
     */
    private void getCategory() {
        Log.d(TAG, "getCategory");

        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", "1.9");

        NetworkAPI networkapi = NetworkAPI.sharedInstance(getActivity());
        if (networkapi._networkStatus == false) {
            return;
        }

        networkapi.get("A38", params,
                createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray jsonarray) {
                        try {

                            Log.d(TAG, "A38 onApiRequestSuccess json=" + jsonarray.toString());

                            List<String> temp = new ArrayList<String>();
                            // First entry stands for all categories
                            temp.add("\u3059\u3079\u3066");
                            // Cleared before refilling, so repeated resumes do not duplicate
                            // categories.
                            mCategories.clear();
                            for (int i = 0; i < jsonarray.length(); i++) {
                                Category category = new Category();
                                category.categoryId = jsonarray.getJSONObject(i).getString("CategoryId");
                                category.category = jsonarray.getJSONObject(i).getString("Category");
                                mCategories.add(category);
                                temp.add(category.category);
                            }

                            mCategoryNames = temp.toArray(new String[0]);
                            // Labels the filter button with the selected name plus a suffix
                            // character.
                            mRightBtn.setText(mCategoryNames[mCheckedItem] + "\u25bc");

                            // Chaining from here ensures mCategories is filled before getShopList
                            // indexes it.
                            completeLoadCategory();
                        } catch (JSONException e) {
                            showGetShopListErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showGetShopListErrors();
                    }
                }));

    }

    private void completeLoadCategory() {
        getShopList();
    }

    // Download store information according CategoryID
    private void getShopList() {
        Log.d(TAG, "getShopList");

        String categoryId;
        // Maps the selection to a category ID. For example, mCheckedItem 2 gives
        // mCategories.get(1).categoryId, and 0 gives "0" for all categories.
        if (mCheckedItem == 0) {
            categoryId = "0";
        } else {
            categoryId = mCategories.get(mCheckedItem - 1).categoryId;
        }

        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.code);
        params.put("ver", "1.9");
        params.put("CaId", categoryId);

        NetworkAPI networkapi = NetworkAPI.sharedInstance(getActivity());
        if (networkapi._networkStatus == false) {
            return;
        }

        networkapi.get("A39", params,
                createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray jsonarray) {

                        // Clear linked list
                        mShopInfos.clear();

                        try {
                            Log.d(TAG, "A39 onApiRequestSuccess json=" + jsonarray.toString());

                            // Each element is a category group with its own ShopList. The shops
                            // are flattened into mShopInfos, and each one carries its group's
                            // category name and ID.
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonObject = jsonarray.getJSONObject(i);

                                String category = jsonObject.getString("Category");
                                String categoryId = jsonObject.getString("CategoryId");

                                if (jsonObject.has("ShopList")) {
                                    JSONArray jsonArrayShop = jsonObject.getJSONArray("ShopList");

                                    for (int j = 0; j < jsonArrayShop.length(); j++) {
                                        JSONObject jsonObjectShop = jsonArrayShop.getJSONObject(j);
                                        ShopInfo shopInfo = new ShopInfo(category, categoryId, jsonObjectShop);
                                        mShopInfos.add(shopInfo);
                                    }
                                }
                            }

                            // After a JSONException the adapter is built from the shops read
                            // before it, as mShopInfos holds them.
                            setupShopListAdapter();

                        } catch (JSONException e) {
                            setupShopListAdapter();
                            showGetShopListErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showGetShopListErrors();
                    }
                }));
    }

    /**
     * Shows a fixed title, message and button label through BaseFragment.showAlert. Used for both
     * parse errors and request failures.
     */
    private void showGetShopListErrors() {
        showAlert("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f",
                "\u5e97\u8217\u30ea\u30b9\u30c8\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093\u304c\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                "\u78ba\u8a8d");
    }

    /**
     * Shows a single-choice dialog of the category names with the current choice checked. Picking
     * an entry applies it at once.
     */
    private void updateShopList() {

        new AlertDialog.Builder(getActivity()).setTitle("\u9078\u629e")
                .setSingleChoiceItems(mCategoryNames, mCheckedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCheckedItem = which;

                        final Bundle args = getArguments();
                        // Writing the choice into the fragment arguments lets onCreateView restore
                        // it later.
                        args.putInt("CategoryID", mCheckedItem);
                        mRightBtn.setText(mCategoryNames[which] + "\u25bc");
                        dialog.dismiss();

                        // Fetches the shops again with the new CaId. The adapter is rebuilt in the
                        // response handler.
                        getShopList();
                    }
                }).create().show();
    }

    /**
     * Builds the adapter for the current display mode. With all categories selected, the adapter
     * gets every category; otherwise it gets a one-element list holding only the selected
     * category.
     */
    private void setupShopListAdapter() {
        if (mShopListDisplayMethod == 0) {
            if (mCheckedItem == 0) {
                mShopListAdapter = new ShopListAdapter(getActivity(), mCategories, mShopInfos);
            } else {
                List<Category> tmpList = new ArrayList<Category>();
                Category category = mCategories.get(mCheckedItem - 1);
                tmpList.add(category);
                mShopListAdapter = new ShopListAdapter(getActivity(), tmpList, mShopInfos);
            }
            mShopListAdapter.setTextColor(getMMApplication().setting.textColor);
            mListView.setAdapter(mShopListAdapter);
        } else {
            int textColor = getMMApplication().setting.textColor;
            if (mCheckedItem == 0) {
                mShopGridAdapter = new ShopGridAdapter(getActivity(), mCategories, mShopInfos, textColor);
            } else {
                List<Category> tmpList = new ArrayList<Category>();
                Category selectedCategory = mCategories.get(mCheckedItem - 1);
                tmpList.add(selectedCategory);
                // Only the grid branch narrows mShopInfos. For example, if the selected ID is "5"
                // and the shops have IDs 3, 5, 5, two shops remain and grid positions match them.
                mShopInfos = getShopInfoListByCategoryId(selectedCategory.categoryId);
                mShopGridAdapter = new ShopGridAdapter(getActivity(), tmpList, mShopInfos, textColor);
            }
            mGridView.setAdapter(mShopGridAdapter);
        }
    }

    /**
     * Scans in order and returns the shops with an equal categoryId, or an empty list if none
     * match.
     */
    private List<ShopInfo> getShopInfoListByCategoryId(String categoryId) {
        List<ShopInfo> shopInfoList = new ArrayList<>();
        for (int i = 0; i < mShopInfos.size(); i++) {
            if (mShopInfos.get(i).categoryId.equals(categoryId)) {
                shopInfoList.add(mShopInfos.get(i));
            }
        }
        return shopInfoList;
    }

    @Override
    public boolean isPushBackStack() {
        return mIsPushBackStack;
    }

    /**
     * Draws only when the activity has a real location. Otherwise the map stays invisible and
     * mMapShow stays false until onLocationUpdate draws it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.clear();

        if (((MainActivity) getActivity()).isInitialLatLong() == false) {
            mLatitude = ((MainActivity) getActivity()).getLatitude();
            mLongitude = ((MainActivity) getActivity()).getLongitude();

            mMapView.setVisibility(View.VISIBLE);
            // Double.parseDouble throws NumberFormatException on a non-numeric coordinate string.
            latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            Log.d(TAG, "Address=" + mLatitude + "," + mLongitude);

            mGoogleMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            // Zooms to level 13 here, while onLocationUpdate uses level 10.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));

            // The nearby shops come back through onNearShopList.
            getNearShopList(ShopListView.this);

            mMapShow = true;
        }

    }

    @Override
    public void onNearShopList(ArrayList<ShopLocation> shopLocationList) {
        // clear() removes every marker, so the position marker is added again before the shop
        // markers.
        mGoogleMap.clear();

        latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
        Log.d(TAG, "Address=" + mLatitude + "," + mLongitude);
        mGoogleMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        for (ShopLocation shopLocation : shopLocationList) {

            String shopLatitude = shopLocation.latitude;
            String shopLongitude = shopLocation.longitude;
            String shopName = shopLocation.name;
            String shopAddress = shopLocation.address;

            // Shops with a missing or empty coordinate get no marker and no mShopLocationMap
            // entry.
            if (shopLatitude != null && shopLatitude.length() > 0 && shopLongitude != null
                    && shopLongitude.length() > 0) {
                Double lat = Double.parseDouble(shopLatitude);
                Double lon = Double.parseDouble(shopLongitude);
                LatLng latlng = new LatLng(lat, lon);

                MarkerOptions options = new MarkerOptions();
                options.position(latlng);
                options.title(shopName);
                options.snippet(shopAddress);
                Marker shopMarker = mGoogleMap.addMarker(options);
                // The marker ID is the key that onInfoWindowClick receives back from the tapped
                // marker.
                String key = shopMarker.getId();
                mShopLocationMap.put(key, shopLocation);
            }

        }
        // From here on, info window taps reach onInfoWindowClick.
        mGoogleMap.setOnInfoWindowClickListener(this);

    }

    /**
     * Refreshes the stored coordinates. If the map is ready but has not shown a position yet, this
     * draws it the way onMapReady does. If the map is not ready, onMapReady draws it later.
     */
    @Override
    public void onLocationUpdate() {
        mLatitude = ((MainActivity) getActivity()).getLatitude();
        mLongitude = ((MainActivity) getActivity()).getLongitude();

        if (mGoogleMap != null) {
            if (mMapShow) {
                // Already show
            } else {
                mLatitude = ((MainActivity) getActivity()).getLatitude();
                mLongitude = ((MainActivity) getActivity()).getLongitude();

                mMapView.setVisibility(View.VISIBLE);
                latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
                Log.d(TAG, "Address=" + mLatitude + "," + mLongitude);
                mGoogleMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));

                getNearShopList(ShopListView.this);

                mMapShow = true;
            }
        }

    }

    /**
     * Goes from the tapped marker to its ShopLocation, then to the first entry in mShopInfos with
     * the same shopId. The position marker has no map entry, so tapping it does nothing; the same
     * applies to a shop missing from the loaded list.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String key = marker.getId();
        if (mShopLocationMap.containsKey(key)) {
            ShopLocation shop = mShopLocationMap.get(key);
            String shopId = shop.shopId;
            ShopInfo shopInfo = null;
            for (ShopInfo tmpShopInfo : mShopInfos) {
                if (tmpShopInfo.shopId.equals(shopId)) {
                    shopInfo = tmpShopInfo;
                    break;
                }
            }
            if (shopInfo != null) {
                Bundle b = new Bundle();
                b.putInt("screenId", Screen.ShopInfo);
                b.putSerializable("shopInfo", shopInfo);
                b.putString("mTitle", "");
                ((MainActivity) getActivity()).changeScreen(Screen.ShopInfo, b);
            }

        }

    }

}
