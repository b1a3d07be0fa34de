/*
 * Downloads a URL as an AsyncTask into a package-named folder on external storage, reporting
 * through a notification and broadcasts. onPreExecute posts the notification. doInBackground
 * copies the stream and publishes percentages, which onProgressUpdate forwards to
 * NotificationHelper. onPostExecute sends a success broadcast with the file's path, after scanning
 * the file into the media store, or a failure broadcast carrying the URL. Either way it then
 * removes the notification. The Integer arguments passed to execute are never read.
 */
package com.lambda.downloader.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Used to download a video when DownloadManager cannot do it
 */
public class DownloadTask extends AsyncTask<Integer, Integer, File> {
    Context context;
    String url;
    String directoryPath;
    String fileName;

    final String successAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
    final String failAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED";

    private NotificationHelper notifier;

    public DownloadTask(Context context, String url, String fileName) {
        super();

        // The helper posts nothing yet; onPreExecute calls show, which must happen before any
        // progress update or cancel.
        this.notifier = new NotificationHelper(context);
        this.fileName = fileName;
        this.url = url;
        this.context = context;

        Log.i("download...","");
    }

    @Override
    protected File doInBackground(Integer... integers) {
        return download(integers);
    }

    @Override
    protected void onPostExecute(File result) {
        onDownloadFinished(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        showProgress(values);
    }

    /**
     * A non-null result means the copy completed. Any failure, before or during the copy, yields
     * null.
     */
    protected File download(Integer... integers){
        File file = null;

        try {
            URL downloadUrl = new URL(url);
            URLConnection connection = downloadUrl.openConnection();
            connection.connect();

            // The content length comes from this first connection, while the bytes are read from a
            // second stream opened on the same URL.
            int lengthOfFile = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(downloadUrl.openStream());
            directoryPath = "";

            directoryPath = Environment.getExternalStorageDirectory()+File.separator+context.getPackageName();
            File targetDir = new File(directoryPath);
            targetDir.mkdirs();
            file = new File(targetDir, fileName);

            // Output stream
            try {
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[25600];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent from bytes so far, e.g. 51200 of 204800 gives 25. The long
                    // arithmetic avoids int overflow past about 21 MB. An unknown (-1) or zero
                    // length publishes no percent.
                    if (lengthOfFile > 0) publishProgress((int) (total * 100 / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
            } catch(Exception e){
                e.printStackTrace();
                // A failure mid-copy discards the result, so a partly written file is reported as
                // a failure and stays on disk.
                file = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return file;
    }


    protected void onDownloadFinished(File result){
        // The success and fail actions match the ones BaseDownloadActivity registers for, so its
        // receiver gets these broadcasts while such an activity is resumed.
        if(result != null) {
            MediaScanHelper.scanFile(context, result.getPath());
            Intent downloadSuccessIntent = new Intent(successAction);
            downloadSuccessIntent.putExtra("filePath", result.getAbsolutePath());
            context.sendBroadcast(downloadSuccessIntent);
        } else {
            Intent downloadFailedIntent = new Intent(failAction);
            downloadFailedIntent.putExtra("fileUrl", url);
            context.sendBroadcast(downloadFailedIntent);
        }

        // Cancelling on both outcomes removes the ongoing notification, which the user could not
        // swipe away.
        notifier.cancel();
    }

    @Override
    protected void onPreExecute() {
        notifier.show(fileName);
    }

    protected void showProgress(Integer... progress){
        // Each publishProgress call passes a single percentage, so only the first value is read.
        notifier.updateProgress(progress[0]);
    }
}
