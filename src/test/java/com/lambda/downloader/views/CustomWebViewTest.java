/*
 * Checks two loadUrl rules of CustomWebView through the last URL that ShadowWebView recorded.
 * First, javascript: URLs are skipped while the hit test reports an edited text field. Second, the
 * save-device login page is sent to the mobile site only the first time.
 */
package com.lambda.downloader.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {
    private final CustomWebView view = new CustomWebView(Robolectric.buildActivity(Activity.class).setup().get());

    private String loaded(String url) {
        view.loadUrl(url);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void javascriptIsDroppedOnlyWhileTextFieldIsEdited() {
        assertEquals("javascript:a()", loaded("javascript:a()"));
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        // While a text field is being edited, javascript:b() is dropped, so the last loaded URL is
        // still javascript:a().
        assertEquals("javascript:a()", loaded("javascript:b()"));
        // Ordinary page URLs still load while a text field is edited.
        assertEquals("https://m.facebook.com/home.php", loaded("https://m.facebook.com/home.php"));
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
        // Once the hit test reports an anchor instead, javascript: URLs load again.
        assertEquals("javascript:c()", loaded("javascript:c()"));
    }

    @Test
    public void saveDevicePageRedirectsToMobileSiteOnce() {
        String saveDevice = "https://m.facebook.com/login/save-device/?login_source=login";
        // The first load of the save-device page is replaced by the mobile site's root.
        assertEquals("https://m.facebook.com", loaded(saveDevice));
        // The same page loaded a second time goes through unchanged.
        assertEquals(saveDevice, loaded(saveDevice));
    }
}
