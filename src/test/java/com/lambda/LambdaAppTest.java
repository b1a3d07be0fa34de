/*
 * Verifies LambdaApp's start-up work. By the time the test body runs, the Application has
 * registered a DownloadCompleteReceiver for ACTION_DOWNLOAD_COMPLETE. Calling onCreate again after
 * files are placed in the external folder named after the package hands both of them to the media
 * scanner.
 */
package com.lambda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import com.lambda.downloader.receivers.DownloadCompleteReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LambdaAppTest {

    @Test
    public void startRegistersCompletionReceiverAndScansSavedFiles() throws Exception {
        LambdaApp app = (LambdaApp) RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                .stream().anyMatch(r -> r instanceof DownloadCompleteReceiver));

        File dir = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
        File video = new File(dir, "clip.mp4");
        File image = new File(dir, "photo.jpg");
        // mkdirs returning true also proves the folder was new, so these two files are the only
        // ones in it.
        assertTrue(dir.mkdirs() && video.createNewFile() && image.createNewFile());
        // This is a second onCreate; the first ran when Robolectric created the Application,
        // before the files existed.
        app.onCreate();

        // Polled rather than asserted once, so scans issued from a background thread are still
        // seen.
        assertTrue(TestSupport.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths()
                .containsAll(Set.of(video.getAbsolutePath(), image.getAbsolutePath()))));
    }
}
