/*
 * Checks, against the server at AppRun.server(), that the app's startup request fills
 * MMApplication's setting and design from the server data, and that a failed request reaches only
 * the failure callback of an ApiResponseHandler. The first test reads the data file the server is
 * fed from and compares it, field by field, with what the app parsed. That includes the header
 * colour actually painted on the title frame. The second test sends one request straight through
 * the NetworkAPI singleton and waits on a flag array that the two listeners set.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.ralvotro.cozycozy.common.DesignSetting;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/** The server contract: requests through NetworkAPI reach the stand-in and come back parsed. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void startLoadsSettingAndDesignFromServer() throws Exception {
        MainActivity main = AppRun.start();
        MMApplication app = main.getMMApplication();
        // The expected values come from the file on disk, resolved against the test run's working
        // directory, and not from the app. A parsing mistake therefore cannot show up on both
        // sides at once.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        JSONObject given = data.getJSONObject("setting");
        Setting setting = app.setting;

        // The Code is taken from a fresh request to the setting URL with this run's uuid, not from
        // the data file.
        assertEquals(AppRun.getJson("app/APISetting.php?s=12800&os=Android&ver=1.9&id=" + app.uuid).getString("Code"), setting.code);
        // shopListCount must equal the length of the file's top-level shops array, not a field of
        // the setting object.
        assertEquals(data.getJSONArray("shops").length(), setting.shopListCount);
        assertEquals(Color.parseColor(given.getString("HeaderColor")), setting.headerColor);
        // The colour is also checked on screen; the title frame's background must be a
        // ColorDrawable, or the cast throws.
        assertEquals(Color.parseColor(given.getString("HeaderColor")), ((ColorDrawable) main.findViewById(R.id.main_title_frame).getBackground()).getColor());
        // UnitFlag is an integer in the data but is kept as a string in Setting, so 1 is expected
        // as "1".
        assertEquals(String.valueOf(given.getInt("UnitFlag")), setting.unitFlag);
        assertEquals(given.getString("UnitName"), setting.unitName);
        assertEquals(given.getInt("BranchFlag"), setting.branchFlag);
        // The logo URL is built on the server base, so its expected value follows AppRun.server().
        assertEquals(AppRun.server() + "img/logo.png", setting.logoUrl);

        DesignSetting design = app.designSetting;
        JSONArray mainMenu = given.getJSONArray("MainMenuList");
        // The sizes are compared before the loop, so an extra top menu entry in the design fails
        // here instead of going unchecked.
        assertEquals(mainMenu.length(), design.getTopMenuSize());
        for (int i = 0; i < mainMenu.length(); i++) {
            assertEquals(mainMenu.getJSONObject(i).getString("MainMenuTitle"), design.getTopMenuText(i));
            assertEquals(mainMenu.getJSONObject(i).getInt("MainMenuType"), design.getMainMenuDescription(i).getType());
        }
        assertEquals(Color.parseColor(given.getString("MainMenuTextColor")), design.getMainMenuTextColor());
        assertTrue(design.isSideMenu());
        JSONArray sideMenu = given.getJSONArray("SideMenuList");
        // The side menu is walked with its iterator in file order; next() throws if the design
        // holds fewer entries than the file.
        Iterator<DesignSetting.MenuDescription> side = design.getSideMenuIterator();
        for (int i = 0; i < sideMenu.length(); i++) {
            JSONObject entry = sideMenu.getJSONObject(i);
            DesignSetting.MenuDescription menu = side.next();
            assertEquals(entry.getString("SideMenuTitle"), menu.getTitle());
            // A missing SideMenuUrl becomes an empty string through optString, and {base} is
            // replaced by the server base, so {base}app/x.php is expected as the server URL
            // followed by app/x.php.
            assertEquals(entry.optString("SideMenuUrl").replace("{base}", AppRun.server()), menu.getUrl());
            // -1 stands for no list on both sides: an entry without List needs a null web info
            // list, and one with List needs as many items.
            assertEquals(entry.has("List") ? entry.getJSONArray("List").length() : -1,
                    menu.getWebInfoList() == null ? -1 : menu.getWebInfoList().size());
        }
        // The design may hold no side entries beyond those in the file.
        assertFalse(side.hasNext());
    }

    @Test
    public void notFoundAnswerRunsOnlyTheFailureListener() throws Exception {
        // Called for its side effect only; the returned base URL is not used here.
        AppRun.server();
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        // Slot 0 is set by the JSON listener and slot 1 by the failure listener; an array lets the
        // lambdas write to them.
        boolean[] result = new boolean[2];
        // The stand-in answers 404 for APINews.php, a script the app's screens no longer call.
        NetworkAPI.sharedInstance(RuntimeEnvironment.getApplication()).get("A02", params, new ApiResponseHandler(
                (ApiResponseHandler.OnJsonObjectListener) json -> result[0] = true, () -> result[1] = true));
        // Waits for the failure callback, then checks that the success callback had not run by
        // then.
        waitFor(() -> result[1]);
        assertFalse(result[0]);
    }
}
