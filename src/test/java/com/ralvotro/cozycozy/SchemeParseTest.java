package com.ralvotro.cozycozy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.SchemeParse;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.network.NetworkAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The rules of SchemeParse: a jp.ajg.cozycozy:// link to its screen id and arguments. */
@RunWith(RobolectricTestRunner.class)
public class SchemeParseTest {

    private static HashMap<String, String> parse(String link) {
        Setting setting = new Setting();
        setting.code = "C1";
        // Only code is set on the fresh Setting; the results below show it used as the c= value of
        // shop page URLs.
        return SchemeParse.parse(Uri.parse("jp.ajg.cozycozy://" + link), setting, RuntimeEnvironment.getApplication());
    }

    private static void assertScreen(String screenId, String id, HashMap<String, String> params) {
        assertEquals(screenId, params.get("screenId"));
        // containsKey is checked on its own because get returns null both for a missing key and
        // for a key mapped to null.
        assertTrue(params.containsKey("id"));
        assertEquals(id, params.get("id"));
    }

    @Test
    public void hostsOpenTheirTabs() {
        assertScreen("100", null, parse("home"));
        assertScreen("101", null, parse("member"));
        assertScreen("102", null, parse("shop"));
        HashMap<String, String> info = parse("info");
        assertScreen("103", null, info);
        // The info tab also records where Back leads: tab 3 and screen 103.
        assertEquals("3", info.get("backTab"));
        assertEquals("103", info.get("backScreen"));
    }

    @Test
    public void infoSubScreens() {
        HashMap<String, String> regulation = parse("info/regulation");
        assertScreen("302", null, regulation);
        assertEquals("3", regulation.get("backTab"));
        assertScreen("304", null, parse("info/transfer"));
        assertScreen("306", null, parse("info/transfer/input"));
        // An unknown info sub path falls back to the info screen itself.
        assertScreen("103", null, parse("info/other"));
    }

    @Test
    public void homeServices() {
        HashMap<String, String> point = parse("home/point");
        assertScreen("201", null, point);
        // Home services lead Back to tab 0 and screen 100.
        assertEquals("0", point.get("backTab"));
        assertEquals("100", point.get("backScreen"));
        assertScreen("216", null, parse("home/talk"));
        // An unknown home sub path falls back to screen 100.
        assertScreen("100", null, parse("home/other"));
    }

    @Test
    public void couponWithAndWithoutId() {
        HashMap<String, String> coupon = parse("home/coupon/5?branch=2");
        // The segment after coupon is the coupon id, and query parameters such as branch are
        // copied into the map as they stand.
        assertScreen("200", "5", coupon);
        assertEquals("2", coupon.get("branch"));
        // The query is no coupon id.
        assertScreen("200", null, parse("home/coupon?branch=2"));
        assertScreen("200", null, parse("home/coupon?seq=4"));
    }

    @Test
    public void newsAndShopPagesBuildTheirUrls() {
        // The uuid comes from a new DeviceUuidFactory on the same application, and the assertion
        // requires it to match the one parse puts in the URL.
        String uuid = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid();
        // The news URL is pushInfo with s, os and the uuid, then PushId from the path and bid from
        // branch: here PushId=7 and bid=2.
        assertEquals(NetworkAPI.getAppWebUrl("pushInfo") + "?s=12800&os=Android&id=" + uuid + "&PushId=7&bid=2",
                parse("home/news/7?branch=2").get("url"));
        assertScreen("800", null, parse("home/news/7?branch=2"));
        // Without a push id the news list opens.
        HashMap<String, String> news = parse("home/news?branch=2");
        assertScreen("251", null, news);
        assertNull(news.get("url"));
        assertScreen("251", null, parse("home/news?seq=4"));
        // A query "url" does not replace the one built.
        HashMap<String, String> shopPage = parse("home/shop?branch=1&seq=4&url=x");
        assertScreen("800", null, shopPage);
        // The shop page URL is web01 with bid from branch, then seq and the setting code, so
        // branch=1 and seq=4 give ?bid=1&seq=4&c=C1; seq is still copied on its own as well.
        assertEquals(NetworkAPI.getWebUrl("web01") + "?bid=1&seq=4&c=C1", shopPage.get("url"));
        assertEquals("4", shopPage.get("seq"));
    }

    @Test
    public void shopAndBeaconIds() {
        HashMap<String, String> shop = parse("shop/3");
        assertScreen("500", "3", shop);
        // A shop with an id leads Back to tab 2.
        assertEquals("2", shop.get("backTab"));
        // Without a shop id the shop tab opens.
        assertScreen("102", null, parse("shop?branch=3"));
        assertScreen("2000", "9", parse("beacon/9"));
        // Unlike shop, a beacon link without an id has no fallback screen.
        assertTrue(parse("beacon?branch=3").isEmpty());
    }

    @Test
    public void queryParametersAreCopied() {
        HashMap<String, String> menu = parse("home/menu?branch=1&CategoryID=2");
        assertScreen("214", null, menu);
        assertEquals("1", menu.get("branch"));
        assertEquals("2", menu.get("CategoryID"));
    }

    @Test
    public void unknownLinkGivesEmptyMap() {
        assertTrue(parse("other").isEmpty());
        // A sub path or a query does not turn an unknown host into a screen.
        assertTrue(parse("other/1?branch=2").isEmpty());
    }
}
