/*
 * Immutable holder for one shop's ID, name, address and coordinates, read as strings from the
 * "ShopId", "Shop", "Address", "Latitude" and "Longitude" keys; a missing key makes the
 * constructor throw JSONException.
 */
package com.ralvotro.cozycozy.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopLocation {
    public final String shopId;
    public final String name;
    public final String address;
    public final String latitude;
    public final String longitude;

    public ShopLocation(JSONObject jsonObject) throws JSONException {
        shopId = jsonObject.getString("ShopId");
        name = jsonObject.getString("Shop");
        address = jsonObject.getString("Address");
        latitude = jsonObject.getString("Latitude");
        longitude = jsonObject.getString("Longitude");
    }
}
