package util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Queues direct downloads with the system DownloadManager.
 */
public class DownloadHelper {
    private static final String downloadStartedAction =
            "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED";

    /**
     * Queues url into path, typed by the path's extension, then broadcasts DOWNLOAD_STARTED.
     * notify shows the system notification until the download completes. Errors are thrown to
     * the caller.
     */
    public static void download(Context context, String url, String path, boolean notify) {
        File file = new File(path);
        File folder = file.getParentFile();
        if (folder != null && !folder.exists()) folder.mkdirs();
        DownloadManager manager = (DownloadManager) context.getApplicationContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(path.endsWith(".mp4") ? "video/mp4" : "image/jpg");
        request.setDestinationUri(Uri.fromFile(file));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(notify
                ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_HIDDEN);
        manager.enqueue(request);
        context.sendBroadcast(new Intent(downloadStartedAction));
    }
}
