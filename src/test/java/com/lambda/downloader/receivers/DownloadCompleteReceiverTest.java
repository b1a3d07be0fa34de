/*
 * Drives DownloadCompleteReceiver with downloads queued through DownloadManager, with
 * HostDownloadManager added as a shadow, and checks which result broadcasts it sends. The complete
 * helper enqueues a request, sets its status and then delivers ACTION_DOWNLOAD_COMPLETE carrying
 * the id that enqueue returned, so the receiver can look the download up. Only downloads saved
 * under a folder named after the package are reported. A success carries the file path; a failure
 * carries the source URL.
 */
package com.lambda.downloader.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lambda.HostDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class DownloadCompleteReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = app.getSystemService(DownloadManager.class);

    private void complete(String url, File target, int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(target));
        // The status is set after enqueue but before onReceive runs, so the receiver reads the
        // status given here when it looks up this id.
        long id = manager.enqueue(request);
        shadowOf(request).setStatus(status);
        new DownloadCompleteReceiver().onReceive(app,
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void reportsThisAppsSuccessAndFailureOnly() {
        File root = Environment.getExternalStorageDirectory();
        // The first two downloads go to <storage>/<package>. The last two go to Download and must
        // not be reported, whatever their status.
        File ok = new File(root, app.getPackageName() + "/ok.mp4");
        complete("http://127.0.0.1:1/ok.mp4", ok, DownloadManager.STATUS_SUCCESSFUL);
        complete("http://127.0.0.1:1/bad.mp4", new File(root, app.getPackageName() + "/bad.mp4"), DownloadManager.STATUS_FAILED);
        complete("http://127.0.0.1:1/other.mp4", new File(root, "Download/other.mp4"), DownloadManager.STATUS_SUCCESSFUL);
        complete("http://127.0.0.1:1/other2.mp4", new File(root, "Download/other2.mp4"), DownloadManager.STATUS_FAILED);

        // Any other broadcasts the app sends are filtered out by the action prefix, so only the
        // receiver's result actions are counted.
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> String.valueOf(i.getAction()).startsWith("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_"))
                .collect(Collectors.toList());
        // Of the four completions, only the two under the package folder count, in enqueue order:
        // the success first, then the failure.
        assertEquals(2, sent.size());
        assertEquals("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_SUCCESSFUL", sent.get(0).getAction());
        assertEquals(ok.getPath(), sent.get(0).getStringExtra("filePath"));
        assertEquals("com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED", sent.get(1).getAction());
        assertEquals("http://127.0.0.1:1/bad.mp4", sent.get(1).getStringExtra("fileUrl"));
    }
}
