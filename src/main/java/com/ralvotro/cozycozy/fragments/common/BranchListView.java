/*
 * Lists the shop's branches for the service behind the screen that opened it, then forwards to
 * that screen for the chosen branch. onCreate turns the SV_VIEW argument into a service id, and
 * onCreateView sets the title and sends request A21 with that id. The reply either fills the list
 * or, when it holds exactly one branch, goes straight to selectShop. selectShop maps the service
 * id back to a screen id and passes the branch to MainActivity.changeScreen.
 */
package com.ralvotro.cozycozy.fragments.common;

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
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ShopBranchAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchListView extends BaseFragment {

	private static final String TAG = BranchListView.class.getSimpleName();
	
	private ListView branchListView;
	/**
	 * Filled only from the A21 reply, which clears it first, so positions match the list rows.
	 */
	private List<ShopBranchInfo> shopBranchList = new ArrayList<ShopBranchInfo>();
	
	/**
	 * Stays 0 when SV_VIEW is absent.
	 */
	private int sv_view_id;
	private String svcid; // service id sent with the A21 request
	/**
	 * The tp argument, forwarded only for service id 9.
	 */
	private String mTp = "";
	
	/**
	 * False until the A21 reply arrives, and it stays false when a single branch was opened
	 * directly.
	 */
	private boolean mIsPushBackStack;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTp = "";
		mIsPushBackStack = false;
		
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("SV_VIEW")) {
				sv_view_id = args.getInt("SV_VIEW");
			}
			// A missing tp argument yields an empty string through the getString default.
			mTp = args.getString("tp", "");
		}
		// HomePoint and HomeStamp share service id 9, and a screen with no case here leaves svcid
		// unset.
		switch (sv_view_id) {
		case Screen.HomeCoupon:	svcid = "8";	break;
		case Screen.HomePoint:
		case Screen.HomeStamp:	svcid = "9";	break;
		case Screen.HomeShopList:	svcid = "2";	break;
		case Screen.HomeBooking:	svcid = "4";	break;
		case Screen.HomeEquateList:	svcid = "3";	break;
		case Screen.HomeScratch:	svcid = "7";	break;
		case Screen.HomePhoto:	svcid = "6";	break;
		case Screen.HomeVoice:	svcid = "10";	break;
		case Screen.HomeMenuList:	svcid = "12";	break;
		case Screen.HomeTalk:	svcid = "11";	break;
		case Screen.HomeEvent:	svcid = "13";	break;
		case Screen.InfoPushList:	svcid = "5";	break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");
		
		super.setTitle(6, "", "\u623b\u308b");
		View v = inflater.inflate(R.layout.branchlist, container,false);
		
		branchListView = (ListView)v.findViewById(R.id.branchListView);
		
		// Sent on every onCreateView, so returning to this fragment reloads the list.
		getBranchList();
		
		((MainActivity)getActivity()).selectBottomTab(R.id.buttonHome);
		
		return v;
	}
	
	@Override
	public boolean isPushBackStack() {
		
		return mIsPushBackStack;
	}

	/**
	 * Posts A21 with the device id and svcid; when offline it returns without a request, leaving
	 * the list empty and showing no error.
	 */
	private void getBranchList() {
		
		RequestParams params = new RequestParams();
		params.put("s", "12800");
		params.put("os", "Android");
		params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
		params.put("svcid", svcid);
		NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
		if (!networkAPI._networkStatus) return;

		networkAPI.get("A21", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
			@Override
			public void onJsonArray(JSONArray json) {
				try {
					Log.d(TAG, "A21 onApiRequestSuccess" + " json=" + json.toString());
					
					// Cleared so that a repeated reply replaces the list rather than appending to
					// it.
					shopBranchList.clear();
					
					for(int i=0; i < json.length(); i++) {
						JSONObject jObject = json.getJSONObject(i);
						ShopBranchInfo info = new ShopBranchInfo();
						// getString throws when a key is missing, which sends the whole reply to
						// the error alert below.
						info.branchId = jObject.getString("BranchId");
						info.name = jObject.getString("BranchName");
						info.address = jObject.getString("Address");
						info.image = jObject.getString("BranchImage");
						info.thumbUrl = jObject.getString("ThumbImage");
						shopBranchList.add(info);
					}
					
					// Example: a reply with one branch calls selectShop(0) without building an
					// adapter, while two or more branches are shown for the user to pick.
					if (shopBranchList.size() == 1) {
						// A single branch is opened directly
						selectShop(0);
						mIsPushBackStack = false;
					}
					else {
						ShopBranchAdapter shopListAdapter = new ShopBranchAdapter(getActivity(), shopBranchList);
						branchListView.setAdapter(shopListAdapter);

						branchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								selectShop(position);
							}
						});
						
						mIsPushBackStack = true;
					}
				} catch (JSONException e) {
					showShopHPListErrors();
				}
				catch (Exception e) {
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

	/**
	 * Maps svcid back to a target screen. Service id 9 goes to AccountExchangeList with the tp
	 * value, whether HomePoint or HomeStamp opened this list. An svcid matching no branch leaves
	 * screenId out of args.
	 */
	private void selectShop(int position) {
		Bundle args = new Bundle();
		
		if (svcid.equals("3")) {
			args.putInt("screenId", Screen.HomeEquateList);
		}
		else if (svcid.equals("2")) {
			args.putInt("screenId", Screen.HomeShopList);
		}
		else if (svcid.equals("4")) {
			args.putInt("screenId", Screen.HomeBooking);
		}
		else if (svcid.equals("5")) {
			args.putInt("screenId", Screen.InfoPushList);
		}
		else if (svcid.equals("7")) {
			args.putInt("screenId", Screen.HomeScratch);
		}
		else if (svcid.equals("6")) {
			args.putInt("screenId", Screen.HomePhoto);
		}
		else if (svcid.equals("8")) {
			args.putInt("screenId", Screen.HomeCoupon);
		}
		else if (svcid.equals("9")) {
			args.putString("tp", mTp);
			args.putInt("screenId", Screen.AccountExchangeList);
		}
		else if (svcid.equals("10")) {
			args.putInt("screenId", Screen.HomeVoice);
		}
		else if (svcid.equals("11")) {
			args.putInt("screenId", Screen.HomeTalk);
		}
		else if (svcid.equals("12")) {
			args.putInt("screenId", Screen.HomeMenuList);
		}
		else if (svcid.equals("13")) {
			args.putInt("screenId", Screen.HomeEvent);
		}
		
		// Every target receives an empty title and SingleShop true, even when the list had several
		// branches.
		args.putString("mTitle", "");

		args.putBoolean("SingleShop", true);

		String branchId = shopBranchList.get(position).branchId;
		// Example: with one branch and branchFlag 0 the target gets "0"; with three branches, or a
		// nonzero branchFlag, it gets the chosen branch's own id.
		if (shopBranchList.size() == 1) {
			// With a single branch, branchFlag 0 requests branch "0"
			if (getMMApplication().setting.branchFlag == 0) {
				args.putString("branchId", "0");
			}
			else {
				args.putString("branchId", branchId);
			}
		}
		else {
			args.putString("branchId", branchId);
		}
		
		((MainActivity)getActivity()).changeScreen(args);
	}
	
	private void showShopHPListErrors() {

		// Fixed alert text, shown both for an unparseable reply and for a failed request.
		String message = "\u5e97\u8217\u60c5\u5831\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093\u304c\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002";
		String title = "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f";
		String buttonOk = "\u78ba\u8a8d";

		showAlert(title, message, buttonOk);
	}
}
