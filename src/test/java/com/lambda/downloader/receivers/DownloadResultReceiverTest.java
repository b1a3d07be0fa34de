/*
 * Checks the receiver that DownloadsProgressActivity listens with. A result broadcast brings up a
 * snackbar whose action either plays the finished file or queues the failed URL again.
 * snackbarAction sends the broadcast and steps the main looper until the expected snackbar text
 * appears. It then forgets the activities started so far and returns the action button for the
 * test to click.
 */
package com.lambda.downloader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lambda.TestSupport;
import com.lambda.downloader.activities.DownloadsProgressActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadResultReceiverTest {
    /**
     * setup() takes the activity through create, start and resume before any broadcast is sent.
     */
    private final Activity activity = Robolectric.buildActivity(DownloadsProgressActivity.class).setup().get();

    private View snackbarAction(Intent broadcast, String text) throws Exception {
        activity.sendBroadcast(broadcast);
        View content = activity.findViewById(android.R.id.content);
        // The snackbar appears only after queued work runs, so each try idles the main looper 100
        // ms and then compares the text. If waitFor gives up, assertTrue fails the test.
        assertTrue(TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView shown = content.findViewById(R.id.snackbar_text);
            return shown != null && text.equals(shown.getText().toString());
        }));
        // This clear ensures that the next started activity the test reads comes from the click,
        // not from anything started earlier.
        shadowOf(activity).clearNextStartedActivities();
        return content.findViewById(R.id.snackbar_action);
    }

    @Test
    public void successSnackbarOpensVideoInPlayer() throws Exception {
        String path = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "/a.mp4").getPath();
        snackbarAction(new Intent("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_SUCCESSFUL").putExtra("filePath", path),
                "a.mp4 finished downloading").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getStringExtra("videoUrl"));
        // The default of true makes the check fail if the extra is missing, so the player must be
        // told explicitly that the file is not streamed.
        assertFalse(started.getBooleanExtra("streamed", true));
    }

    @Test
    public void failureSnackbarRetryQueuesUrlAgainTypedByItsPath() throws Exception {
        // The query string sits after the name, so the saved file's .mp4 suffix must come from the
        // URL path alone.
        String url = "http://127.0.0.1:1/b.mp4?efg=1";
        snackbarAction(new Intent("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED").putExtra("fileUrl", url),
                activity.getString(R.string.download_failed_snack)).performClick();
        // The retry is the first request this DownloadManager receives in the test.
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        File saved = new File(shadowOf(request).getDestination().getPath());
        // Retried files are saved in <external storage>/<package>, the folder
        // DownloadCompleteReceiverTest treats as the app's own.
        assertEquals(new File(Environment.getExternalStorageDirectory(), activity.getPackageName()), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
    }
}
