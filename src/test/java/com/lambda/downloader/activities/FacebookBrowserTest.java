/*
 * Exercises FacebookBrowser through its public hooks and its WebView clients. start() sets a
 * signature on the app's package before building the activity, which must first open
 * FacebookHelpActivity. processVideo must refuse a youtube.com link with a toast. A direct video
 * URL must instead produce a choice dialog whose positive button queues a download into the
 * package-named external folder. Only main-frame load errors may open a retry dialog, whose retry
 * reloads the failed URL. A fullscreen custom view must hide the page, and it must restore the
 * page when it leaves.
 */
package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookBrowserTest {
    /**
     * Its path ends in .mp4, which the saved file's extension is checked against; the shadow
     * manager never contacts it.
     */
    private static final String VIDEO = "http://127.0.0.1:1/fb.mp4";

    private static FacebookBrowser start() {
        Application app = RuntimeEnvironment.getApplication();
        // Edited before the activity is built, so start-up code that reads the package signatures
        // finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a1b2c3d")};
        return Robolectric.buildActivity(FacebookBrowser.class).setup().get();
    }

    @Test
    public void reportedVideoDownloadsIntoAppFolderAndCopyrightedIsRefused() {
        FacebookBrowser browser = start();
        // The help screen is the first activity the browser launches on start.
        assertEquals(FacebookHelpActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        browser.processVideo("https://www.youtube.com/watch?v=x");
        assertEquals("NOT allowed to download copyrighted material", ShadowToast.getTextOfLatestToast());
        // A refusal must not also open the choice dialog.
        assertNull(ShadowDialog.getLatestDialog());

        browser.processVideo(VIDEO);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.what_you_would_like_to_do),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click posted to the main looper before the manager is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // Request 0 is the only download queued in this test, the one the positive button started.
        DownloadManager.Request request = shadowOf(browser.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(VIDEO, shadowOf(request).getUri().toString());
        File saved = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), browser.getPackageName()), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
        // Same action string that DownloadHelper.download broadcasts after enqueuing.
        assertTrue(shadowOf(browser.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED".equals(i.getAction())));
        assertEquals(browser.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAPageLoadErrorOpensTheRetryDialog() {
        FacebookBrowser browser = start();
        WebView page = (WebView) browser.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A failed subresource (isForMainFrame false) must be ignored, so no dialog may appear.
        client.onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://m.facebook.com/photo.jpg"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
        assertNull(ShadowDialog.getLatestDialog());

        // The older overload with error code, description and failing URL reports a page failure,
        // and its dialog's neutral button retries.
        client.onReceivedError(page, -2, "offline", "https://m.facebook.com/home.php");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry must load the URL that failed.
        assertEquals("https://m.facebook.com/home.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void leavingFullscreenVideoShowsThePageAndAllowsAnotherOne() {
        FacebookBrowser browser = start();
        WebChromeClient chrome = shadowOf((WebView) browser.findViewById(R.id.webView1)).getWebChromeClient();
        ViewGroup fullscreen = (ViewGroup) browser.findViewById(R.id.fullscreen_custom_content);
        // A no-op callback is enough because the test never checks it.
        chrome.onShowCustomView(new View(browser), () -> { });
        assertEquals(View.GONE, browser.findViewById(R.id.linearlayout).getVisibility());
        // Hiding must restore the page layout and collapse the fullscreen container.
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.linearlayout).getVisibility());
        assertEquals(View.GONE, fullscreen.getVisibility());
        View again = new View(browser);
        chrome.onShowCustomView(again, () -> { });
        // The new view is the container's first child, so the earlier view was not left ahead of
        // it after hiding.
        assertSame(again, fullscreen.getChildAt(0));
    }
}
