/*
 * Shows one shop on a map and starts turn-by-turn navigation to it in the Google Maps app.
 * onCreate reads the shop's name, address and coordinates from the arguments, with coordinates
 * defaulting to "0.0". onMapReady places the shop marker at zoom level 16. The title's right
 * button checks that Google Maps is installed and then starts its navigation activity with the
 * coordinates and the encoded shop name. When Google Maps is missing, a dialog offers its store
 * page instead.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.ShopLocation;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.fragments.common.OnNearShopListCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ShopMapView extends BaseFragment implements OnMapReadyCallback,
		OnNearShopListCallback {

	private String TAG = "ShopMapView";
	/**
	 * Coordinate strings that start as "0.0" and are replaced only by non-null arguments, so the
	 * fallback in onMapReady runs only when an argument is an empty string.
	 */
	private String latitude;
	private String longitude;
	private String shop_address;
	private String shop_name;
	/**
	 * Set in onMapReady. The navigation button refuses to start while it is null.
	 */
	private LatLng latLng;
	private Button rightBtn;

	private GoogleMap mGoogleMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		latitude = "0.0";
		longitude = "0.0";

		// Read the shop data passed from the previous screen
		Bundle args = getArguments();
		// Without arguments, the coordinates stay "0.0" and the name and address stay null.
		if (args == null) {
			return;
		}
		// The name and coordinates are read only when an address key is present.
		if (args.containsKey("shopAddress")) {
			Log.d(TAG, "get SHOPADDRESS");

			shop_address = args.getString("shopAddress");

			shop_name = args.getString("shopName");
			Log.d(TAG, "get SHOPADDRESS=" + shop_address);

			String lat = args.getString("shopLatitude");
			if (lat != null) {
				latitude = lat;
			}

			String lon = args.getString("shopLongitude");
			if (lon != null) {
				longitude = lon;
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		super.setTitle(6, "", null, "\u30ca\u30d3");

		View view = inflater.inflate(R.layout.shopmap, container, false);

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.mapFragment);
		mapFragment.getMapAsync(this);

		// Right title button starts navigation
		rightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Click navi button");

				// Check google map is installed
				if (checkGoogleMapInstalled() == false) {
					return;
				}

				// Check latLng info
				if (latLng == null) {
					// latLng is still null if the map is not ready yet or no position was found.
					showAlert("", "\u4f4f\u6240\u306f\u78ba\u5b9a\u3067\u304d\u307e\u305b\u3093\u3002", "\u78ba\u8a8d");
					return;
				}

				// Targets the Maps navigation activity by class name. The URI carries the raw
				// latitude and longitude strings, not latLng, so a current-location fallback does
				// not change the destination.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.driveabout.app.NavigationActivity");
				intent.setData(Uri.parse("google.navigation:///?ll="
						+ latitude + "," + longitude + "&q=" + Uri.encode(shop_name)));
				startActivity(intent);

			}
		});

		((MainActivity) getActivity()).selectBottomTab(R.id.buttonShop);
		return view;
	}

	@Override
	public boolean isPushBackStack() {
		// This screen is always pushed onto the back stack.
		return true;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mGoogleMap.clear();

		if (latitude != null && latitude.length() > 0 && longitude != null
				&& longitude.length() > 0) {
			latLng = new LatLng(Double.parseDouble(latitude),
					Double.parseDouble(longitude));
		} else {
			// Falls back to the user's current location only when the activity has a non-initial
			// one. Otherwise no marker is placed and latLng stays null.
			if (((MainActivity) getActivity()).isInitialLatLong() == false) {
				String currentLat = ((MainActivity) getActivity())
						.getLatitude();
				String currentLong = ((MainActivity) getActivity())
						.getLongitude();

				latLng = new LatLng(Double.parseDouble(currentLat),
						Double.parseDouble(currentLong));
			}
		}

		// Shop marker, when there is a position to put it at
		if (latLng != null) {
			mGoogleMap.addMarker(new MarkerOptions().position(latLng)
					.title(shop_name).snippet(shop_address));
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		}

		rightBtn.setEnabled(true);

		// The nearby shops are requested, but onNearShopList ignores the result.
		getNearShopList(ShopMapView.this);
	}

	@Override
	public void onNearShopList(ArrayList<ShopLocation> shopLocationList) {
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the Maps package is absent, which gives
	 * false.
	 */
	private boolean isGoogleMapsInstalled() {
		boolean isAppInstalled = false;
		try {
			getActivity().getPackageManager().getApplicationInfo(
					"com.google.android.apps.maps", 0);
			isAppInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isAppInstalled = false;
		}
		return isAppInstalled;
	}

	/**
	 * The install button opens the market details page for the Maps package.
	 */
	private DialogInterface.OnClickListener getGoogleMapsListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent in = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + "com.google.android.apps.maps"));
				startActivity(in);

			}
		};
	}

	/**
	 * Offers to install Google Maps when it is missing.
	 *
	 * @return true if Google Maps is installed
	 */
	public boolean checkGoogleMapInstalled() {

		// Check google map is installed
		if (isGoogleMapsInstalled() == false) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					getActivity());
			alertDialog
					.setMessage("Google Map\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\n\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u307e\u3059\u304b\u3002");
			// The dialog cannot be cancelled, and its only button is the install button.
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb",
					getGoogleMapsListener());
			AlertDialog dialog = alertDialog.create();
			dialog.show();
			return false;
		}
		return true;
	}

}
