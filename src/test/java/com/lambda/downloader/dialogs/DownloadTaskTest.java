/*
 * Checks that DownloadTask saves a served file and reports success or failure by broadcast, and
 * that NotificationHelper's progress notification carries an immutable PendingIntent, using
 * Robolectric and a local HTTP server. Each download goes through result(), which starts the task
 * and waits for the first broadcast with the DOWNLOAD_ action prefix sent after that call.
 */
package com.lambda.downloader.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lambda.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent result(String url, String name) throws Exception {
        // Broadcasts sent so far are counted so that an earlier call's result in the same test is
        // skipped and not mistaken for this one.
        int before = shadowOf(app).getBroadcastIntents().size();
        new DownloadTask(app, url, name).execute();
        // String.valueOf turns a null action into "null", so such broadcasts simply fail the
        // prefix check.
        assertTrue(TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().skip(before)
                .anyMatch(i -> String.valueOf(i.getAction()).startsWith("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_"))));
        return shadowOf(app).getBroadcastIntents().stream().skip(before)
                .filter(i -> String.valueOf(i.getAction()).startsWith("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_"))
                .findFirst().get();
    }

    @Test
    public void savesServedFileIntoAppFolderAndReportsBadUrl() throws Exception {
        byte[] video = new byte[60000];
        // A fixed seed gives repeatable content, which is then compared byte for byte with the
        // saved file.
        new Random(7).nextBytes(video);
        HttpServer server = TestSupport.serve(Map.of("/v.mp4", video));
        try {
            Intent done = result(TestSupport.baseUrl(server) + "/v.mp4", "f.mp4");
            File saved = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/f.mp4");
            assertEquals("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_SUCCESSFUL", done.getAction());
            assertEquals(saved.getAbsolutePath(), done.getStringExtra("filePath"));
            assertArrayEquals(video, Files.readAllBytes(saved.toPath()));

            // A directory named taken.mp4 occupies the target path, so writing the file must fail;
            // asserting mkdir also proves the name was free.
            assertTrue(new File(saved.getParentFile(), "taken.mp4").mkdir());
            Intent unwritable = result(TestSupport.baseUrl(server) + "/v.mp4", "taken.mp4");
            assertEquals("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED", unwritable.getAction());
        } finally {
            server.stop(0);
        }

        // Runs after the server has stopped; port 1 on loopback is expected to refuse the
        // connection, and the failure broadcast must echo the requested URL.
        Intent failed = result("http://127.0.0.1:1/x.mp4", "g.mp4");
        assertEquals("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED", failed.getAction());
        assertEquals("http://127.0.0.1:1/x.mp4", failed.getStringExtra("fileUrl"));
    }

    @Test
    public void progressNotificationIntentCannotBeFilledInByOthers() {
        new NotificationHelper(app).show("f.mp4");
        // The helper's notification is read back under id 1.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
    }
}
