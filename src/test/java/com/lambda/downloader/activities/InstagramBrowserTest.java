package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lambda.TestSupport;
import com.lambda.downloader.dialogs.DownloadDialog;
import com.lambda_apps.insta_fb_vid_dlder.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstagramBrowserTest {

    private final Map<String, byte[]> files = new HashMap<>();

    private void show(InstagramBrowser browser, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ((EditText) browser.findViewById(R.id.webobo)).setText(text);
        browser.findViewById(R.id.btnshow).performClick();
    }

    @Test
    public void postLinkOpensDownloadDialogWithItsMedia() throws Exception {
        HttpServer server = TestSupport.serve(files);
        String base = TestSupport.baseUrl(server);
        files.put("/p/abc/", ("<meta property=\"og:video\" content=\"" + base + "/v.mp4\"/>\n"
                + "<meta property=\"og:image\" content=\"" + base + "/i.jpg\"/>\n"
                + "<script>{\"caption\": \"hello\"}</script>").getBytes());
        InstagramBrowser browser = Robolectric.buildActivity(InstagramBrowser.class).setup().get();
        show(browser, base + "/p/abc/");
        assertTrue(TestSupport.waitFor(() -> browser.getSupportFragmentManager()
                .findFragmentByTag("fragment_info") != null));
        View view = ((DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag("fragment_info")).getView();
        server.stop(0);
        assertTrue(browser.getSupportFragmentManager().findFragmentByTag("fragment_info") instanceof DownloadDialog);
        assertEquals(View.VISIBLE, view.findViewById(R.id.linearimage1).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.linearvideo1).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.linearimage2).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.linearvideo2).getVisibility());
        assertEquals("hello", ((TextView) view.findViewById(R.id.copytext)).getText().toString());
    }

    @Test
    public void textWithoutLinkOrPageWithoutMediaGivesToast() throws Exception {
        HttpServer server = TestSupport.serve(files);
        files.put("/p/none/", "<html><head><title>none</title></head></html>".getBytes());
        InstagramBrowser browser = Robolectric.buildActivity(InstagramBrowser.class).setup().get();
        show(browser, "instagram post abc");
        assertEquals("Please Check Url. if correct!", ShadowToast.getTextOfLatestToast());
        show(browser, TestSupport.baseUrl(server) + "/p/none/");
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("There is No result")));
        server.stop(0);
        assertTrue(browser.getSupportFragmentManager().findFragmentByTag("fragment_info") == null);
    }
}
