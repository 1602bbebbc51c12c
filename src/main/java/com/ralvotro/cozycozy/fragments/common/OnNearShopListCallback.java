/*
 * Receives a list of ShopLocation entries through one callback method.
 */
package com.ralvotro.cozycozy.fragments.common;

import com.ralvotro.cozycozy.common.ShopLocation;

import java.util.ArrayList;

public interface OnNearShopListCallback {
    void onNearShopList(ArrayList<ShopLocation> shopLocations);
}
