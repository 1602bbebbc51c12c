/*
 * Drives the app under Robolectric to check two input paths that depend on runtime permissions:
 * the web page's file chooser and saving an image from the talk page. Each test starts
 * MainActivity on a deep link, waits for the shown fragment and finds its WebView with
 * findWebView. It then plays the platform's part by hand: it calls the WebChromeClient or the
 * long-click listener directly, grants permissions on the shadow application, and feeds permission
 * answers and activity results back into the activity. The assertions check the asked permissions,
 * the started chooser, the URI handed to the page's callback and the toasts.
 */
package com.ralvotro.cozycozy;

import static com.ralvotro.cozycozy.AppRun.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.ralvotro.cozycozy.fragments.MMWebView;
import com.ralvotro.cozycozy.fragments.TalkView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The web page's file chooser and the talk page's image save, with their permission answers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInputTest {

    /**
     * Depth-first search that returns the view itself if it is a WebView, otherwise the first
     * match among its children in order, or null when the tree holds none; the loop condition ends
     * at once for a view that is not a ViewGroup.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void fileChooserAsksPermissionThenHandsThePickedFileToThePage() throws Exception {
        MainActivity main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.cozycozy://home/voice")));
        MMWebView page = waitShown(main, MMWebView.class);
        WebView webView = findWebView(page.getView());
        // One-element arrays let the callback lambda below store the picked URIs and the answered
        // flag, since a lambda can only capture effectively final locals.
        Uri[][] picked = new Uri[1][];
        boolean[] answered = new boolean[1];

        // Without the permissions the page's file input asks for them and no chooser opens.
        assertEquals(false, shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> {}, null));
        // The permissions asked by that first call are read back from the shadow and reused below
        // as the answer's permission list.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));

        // The permissions are granted on the shadow application before the answer is sent, so any
        // later check by the app finds them held.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two grant codes match the two permissions granted above; the request code must be the
        // one the activity expects, or the answer is not tied to the file chooser.
        main.onRequestPermissionsResult(10046, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> {
            picked[0] = value;
            answered[0] = true;
        }, null));
        // The chooser is started for a result, and its intent is reused below as the key that
        // routes the result back.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        // The picked content URI is delivered as if the chooser returned it; the page's callback
        // may run later, hence the wait on the answered flag.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/7")));
        AppRun.waitFor(() -> answered[0]);
        assertEquals(Uri.parse("content://media/photo/7"), picked[0][0]);
    }

    @Test
    public void talkImageSavesOnceStoragePermissionIsGranted() throws Exception {
        MainActivity main = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ajg.cozycozy://home/talk")));
        TalkView talk = waitShown(main, TalkView.class);
        WebView webView = findWebView(talk.getView());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The fake hit test makes the coming long press count as one on the image at that server
        // URL.
        shadowOf(webView).setHitTestResult(hitTest(AppRun.server() + "img/talk.png"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // The long press opens a popup whose text button asks for the save; without storage
        // permission no toast appears yet and a permission request with code 10020 is made
        // instead.
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.textButton).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(10020, shadowOf(main).getLastRequestedPermission().requestCode);

        // Granting storage under the same request code resumes the pending save, which shows the
        // saving toast.
        main.onRequestPermissionsResult(10020, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("画像を保存しています...", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Made with Shadow.newInstanceOf rather than a constructor; the image type and the URL as its
     * extra make the long press look like one on that image.
     */
    private static WebView.HitTestResult hitTest(String url) {
        WebView.HitTestResult result = org.robolectric.shadow.api.Shadow.newInstanceOf(WebView.HitTestResult.class);
        result.setType(WebView.HitTestResult.IMAGE_TYPE);
        result.setExtra(url);
        return result;
    }
}
