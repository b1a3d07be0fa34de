/*
 * Tests the screen of ongoing downloads against HostDownloadManager. running() enqueues a request
 * whose destination lies in a given external folder and marks it running. The activity must list
 * only the requests in the folder named after the package, in enqueue order. It must drop a row
 * and its request when that row's cancel button is clicked. It must also switch from the empty
 * text to the list when a DOWNLOAD_STARTED broadcast arrives.
 */
package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lambda.HostDownloadManager;
import com.lambda.TestSupport;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Installed so COLUMN_LOCAL_FILENAME returns each request's destination path, from which row names
 * and folders can be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class DownloadsProgressActivityTest {
    private final DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);

    private void running(String folder, String name) {
        File target = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        // The URL is never fetched; the shadow manager only records the request.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/" + name))
                .setDestinationUri(Uri.fromFile(target));
        manager.enqueue(request);
        // Status is set on the recorded request after enqueue, so later queries report it as
        // running.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
    }

    private static String rowName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.video_name_textView)).getText().toString();
    }

    @Test
    public void listsThisAppsRunningDownloadsAndCancelRemovesOne() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        running(app, "a.mp4");
        // Saved under the shared Download folder, so it must not appear in the list.
        running("Download", "other.mp4");
        running(app, "b.jpg");
        DownloadsProgressActivity activity = Robolectric.buildActivity(DownloadsProgressActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.current_downloads_listView);
        // The list fills after an asynchronous load, hence the wait for exactly two rows.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2));
        assertEquals("a.mp4", rowName(list, 0));
        assertEquals("b.jpg", rowName(list, 1));

        list.getChildAt(0).findViewById(R.id.cancel_download_imagebutton).performClick();
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
        assertEquals("b.jpg", rowName(list, 0));
        ShadowDownloadManager host = shadowOf(manager);
        // Three requests were enqueued, so two remaining with request 0 (a.mp4's) gone shows the
        // cancel reached the manager, not only the list.
        assertEquals(2, host.getRequestCount());
        assertNull(host.getRequest(0));
    }

    @Test
    public void showsEmptyTextUntilStartedBroadcastReloads() throws Exception {
        DownloadsProgressActivity activity = Robolectric.buildActivity(DownloadsProgressActivity.class).setup().get();
        View empty = activity.findViewById(R.id.no_ongoing_download);
        ListView list = (ListView) activity.findViewById(R.id.current_downloads_listView);
        // With nothing running, the list must be GONE, not merely empty, and the empty view
        // visible.
        assertTrue(TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE));

        running(activity.getPackageName(), "c.mp4");
        // This is the action DownloadHelper.download broadcasts after enqueuing; the screen must
        // reload on it without being recreated.
        activity.sendBroadcast(new Intent("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED"));
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1 && empty.getVisibility() == View.GONE));
        assertEquals("c.mp4", rowName(list, 0));
    }
}
