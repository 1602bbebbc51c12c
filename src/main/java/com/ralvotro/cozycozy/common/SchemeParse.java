package com.ralvotro.cozycozy.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralvotro.cozycozy.network.NetworkAPI;

import java.util.HashMap;
import java.util.Set;

public class SchemeParse {

    public static HashMap<String, String> parse(Uri scheme, Setting setting, Context context) {

        int screen_id = Screen.None;
        String id = null;

        HashMap<String, String> params = new HashMap<String, String>();

        String uri = scheme.toString();
        String[] spreScheme = uri.split("[/?]");
        for (String token : spreScheme) {
            Log.d("DEBUG", "token:" + token);
        }

        if(spreScheme.length == 3) {

            switch (spreScheme[2]) {
                case "home":
                    screen_id = Screen.BottomHome;
                    break;
                case "member":
                    screen_id = Screen.BottomAccount;
                    break;
                case "shop":
                    screen_id = Screen.BottomShop;
                    break;
                case "info":
                    screen_id = Screen.BottomInfo;
                    // backTab is the tab index, 103 - 100 = 3 for the info tab, and backScreen is
                    // the screen ID to go back to.
                    params.put("backTab", String.valueOf(Screen.BottomInfo - 100));
                    params.put("backScreen", String.valueOf(Screen.BottomInfo));
                    break;
            }
        }
        else if(spreScheme.length > 3) {

            switch (spreScheme[2]) {
                case "beacon":
                    // Only a path token is a beacon ID; a query alone opens nothing, as a bare
                    // "beacon" does.
                    if (scheme.getPathSegments().size() > 0) {
                        id = spreScheme[3];
                        screen_id = Screen.Beacon;
                    }
                    break;
                case "info":
                    params.put("backTab", String.valueOf(Screen.BottomInfo - 100));
                    params.put("backScreen", String.valueOf(Screen.BottomInfo));
                    if (spreScheme.length > 3) {
                        // An unknown page token, or a query token such as x=1 in its place, falls
                        // back to the info tab.
                        switch (spreScheme[3]) {
                            case "bcatch":
                                screen_id = Screen.InfoBeaconList;
                                break;
                            case "regulation":
                                screen_id = Screen.InfoRegulation;
                                break;
                            case "contact":
                                screen_id = Screen.InfoContact;
                                break;
                            case "transfer":
                                screen_id = Screen.InfoTransferTop;
                                if (spreScheme.length > 4) {
                                    switch (spreScheme[4]) {
                                        case "create":
                                            screen_id = Screen.InfoTransferGet;
                                            break;
                                        case "input":
                                            screen_id = Screen.InfoTransferInput;
                                            break;
                                    }
                                }
                                break;
                            case "privacy":
                                screen_id = Screen.InfoPrivacyPolicy;
                                break;
                            default:
                                screen_id = Screen.BottomInfo;
                                break;
                        }
                    }
                    else {
                        screen_id = Screen.BottomInfo;
                    }
                    break;
                case "home":
                    // The home tab is 100 - 100 = 0.
                    params.put("backTab", String.valueOf(Screen.BottomHome - 100));
                    params.put("backScreen", String.valueOf(Screen.BottomHome));
                    switch (spreScheme[3]) {
                        case "coupon":
                            screen_id = Screen.HomeCoupon;
                            // More than one path segment, coupon plus one more, means token 4
                            // becomes the coupon ID unless it contains branch=.
                            if (scheme.getPathSegments().size() > 1) {
                                String branch = spreScheme[4];
                                if(branch != null && (branch.indexOf("branch=") == -1)) {
                                    id = branch;
                                }
                            }
                            break;
                        case "point":
                            screen_id = Screen.HomePoint;
                            break;
                        case "stamp":
                            screen_id = Screen.HomeStamp;
                            break;
                        case "question":
                            screen_id = Screen.HomeEquateList;
                            break;
                        case "reserve":
                            screen_id = Screen.HomeBooking;
                            break;
                        case "scratch":
                            screen_id = Screen.HomeScratch;
                            break;
                        case "photo":
                            screen_id = Screen.HomePhoto;
                            break;
                        case "voice":
                            screen_id = Screen.HomeVoice;
                            break;
                        case "talk":
                            screen_id = Screen.HomeTalk;
                            break;
                        case "ranking":
                            screen_id = Screen.HomeRanking;
                            break;
                        case "money":
                            screen_id = Screen.HomeMoney;
                            break;
                        case "event":
                            screen_id = Screen.HomeEvent;
                            break;
                        case "news":
                            screen_id = Screen.HomeNews;
                            if (scheme.getPathSegments().size() > 1 && spreScheme[4].indexOf("branch=") == -1) {
                                String push_id = spreScheme[4];
                                params.put("url",
                                        NetworkAPI.getAppWebUrl("pushInfo") +
                                                "?s=12800" +
                                                "&os=" + "Android" +
                                                "&id=" + (new DeviceUuidFactory(context)).getDeviceUuid() +
                                                "&PushId=" + push_id +
                                                "&bid=" + scheme.getQueryParameter("branch"));
                                // プッシュ詳細はWeb画面で表示
                                screen_id = Screen.Web;
                            }
                            break;
                        case "shop":
                            // The shop page opens as a web page whose URL carries the branch and
                            // seq query values and the code from setting. Java concatenation
                            // writes an absent query value as the text null.
                            screen_id = Screen.Web;
                            params.put("url",
                                    NetworkAPI.getWebUrl("web01") +
                                            "?bid=" + scheme.getQueryParameter("branch") +
                                            "&seq=" + scheme.getQueryParameter("seq") +
                                            "&c=" + setting.code);
                            break;
                        case "menu":
                            screen_id = Screen.HomeMenuList;
                            break;
                        default:
                            screen_id = Screen.BottomHome;
                            break;
                    }
                    break;
                case "shop":
                    // The shop tab is 102 - 100 = 2. A path token after "shop" becomes the shop ID;
                    // without one the shop tab opens.
                    params.put("backTab", String.valueOf(Screen.BottomShop - 100));
                    params.put("backScreen", String.valueOf(Screen.BottomShop));
                    screen_id = Screen.ShopInfo;
                    if (scheme.getPathSegments().size() > 0) {
                        id = spreScheme[3];
                    } else {
                        screen_id = Screen.BottomShop;
                    }
                    break;
            }
        }

        // Output is produced only when a screen was chosen. With None the map is empty, because
        // every case that adds back-navigation entries also sets a screen.
        if(screen_id != Screen.None){

            // パラメーターを取得
            Set<String> names = scheme.getQueryParameterNames();
            if( names != null){
                for(String name : names){
                    // Values set by the switch, such as url, backTab and backScreen, win over
                    // query parameters of the same name.
                    if (!params.containsKey(name)) {
                        params.put(name, scheme.getQueryParameter(name));
                    }
                }
            }
            // These two are written last, so they replace any query parameters named screenId or
            // id. id can be null, and HashMap stores that as the value.
            params.put("screenId", "" + screen_id);
            params.put("id", id);
        }

        return params;
    }
}
