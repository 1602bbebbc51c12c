package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitFor;
import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvotro.cozycozy.fragments.CouponView;
import com.ralvotro.cozycozy.fragments.InfoView;
import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.fragments.MenuListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** jp.ajg.cozycozy:// links open their screens: as the app's launch link and tapped in a web page. */
@RunWith(RobolectricTestRunner.class)
public class SchemeLinkTest {

    /**
     * Wraps the link in an ACTION_VIEW intent, the way a link opened from outside arrives, and
     * starts the app with it.
     */
    private static MainActivity open(String link) throws Exception {
        return AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; a partial match does
     * not count. It returns null when no view matches, for example before the views are filled.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The loop condition checks the type on every pass, so a view that is not a ViewGroup
        // skips the loop and the cast is never reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void launchLinkOpensCouponWithIdAndBranch() throws Exception {
        // Coupon 2 of branch 1: the path segment becomes the id argument and the branch query
        // becomes branchId.
        MainActivity main = open("jp.ajg.cozycozy://home/coupon/2?branch=1");
        CouponView coupon = waitShown(main, CouponView.class);
        assertEquals("2", coupon.getArguments().getString("id"));
        assertEquals("1", coupon.getArguments().getString("branchId"));
        ViewPager pager = coupon.getView().findViewById(R.id.couponViewPager);
        // The pager holds exactly one page, the coupon with that id.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        waitFor(() -> findText(pager, "ケーキセット10%OFF") != null);
    }

    @Test
    public void linkInWebPageOpensItsScreen() throws Exception {
        MainActivity main = open("jp.ajg.cozycozy://info");
        InfoView info = waitShown(main, InfoView.class);
        waitFor(() -> findText(info.getView(), "よくある質問") != null);
        // The entry is looked up again after the wait, because the wait only reports whether it
        // exists.
        findText(info.getView(), "よくある質問").performClick();
        WebView web = (WebView) waitShown(main, MMWebView.class).getView();
        assertEquals(AppRun.server() + "app/AppFaq.php", shadowOf(web).getLastLoadedUrl());

        // Calls the web view client as the web view would on a link tap. True means the app took
        // the link instead of loading it, and the menu screen for branch 1, category 2 follows.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jp.ajg.cozycozy://home/menu?branch=1&CategoryID=2"));
        MenuListView menu = waitShown(main, MenuListView.class);
        assertEquals("1", menu.getArguments().getString("branchId"));
        // CategoryID arrives as an int argument, while branchId stays a string.
        assertEquals(2, menu.getArguments().getInt("CategoryID"));
    }
}
