package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InstagramBrowserTest {

    private final CountDownLatch release = new CountDownLatch(1);
    /** Paths under /hold/ are answered only once the test releases them. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>() {
        @Override
        public byte[] get(Object path) {
            if (String.valueOf(path).startsWith("/hold/")) {
                try {
                    release.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.get(path);
        }
    };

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

    @Test
    public void pageLoadedWhileStoppedWaitsForThatScreenNotItsSuccessor() throws Exception {
        HttpServer server = TestSupport.serve(files);
        String base = TestSupport.baseUrl(server);
        files.put("/hold/p/", ("<meta property=\"og:image\" content=\"" + base + "/i.jpg\"/>").getBytes());
        ActivityController<InstagramBrowser> first = Robolectric.buildActivity(InstagramBrowser.class).setup();
        show(first.get(), base + "/hold/p/");
        first.pause().stop();
        InstagramBrowser second = Robolectric.buildActivity(InstagramBrowser.class).setup().get();
        release.countDown();
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        assertTrue(fetched.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
        assertNull(first.get().getSupportFragmentManager().findFragmentByTag("fragment_info"));
        assertNull(second.getSupportFragmentManager().findFragmentByTag("fragment_info"));
        assertNull(ShadowToast.getTextOfLatestToast());

        first.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().getSupportFragmentManager().findFragmentByTag("fragment_info") instanceof DownloadDialog);
    }

    @Test
    public void serverThatNeverAnswersEndsTheFetch() throws Exception {
        HttpServer server = TestSupport.serve(files);
        InstagramBrowser browser = Robolectric.buildActivity(InstagramBrowser.class).setup().get();
        show(browser, TestSupport.baseUrl(server) + "/hold/slow/");
        boolean ended = TestSupport.waitFor(() -> !browser.progressDialog.isShowing())
                || TestSupport.waitFor(() -> !browser.progressDialog.isShowing());
        release.countDown();
        server.stop(0);
        assertTrue(ended);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is No result"));
    }
}
