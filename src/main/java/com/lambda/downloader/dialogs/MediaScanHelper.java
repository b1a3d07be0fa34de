/*
 * Adds a file to the media store through MediaScannerConnection and notifies observers of its
 * content URI. scanFile creates a ScanClient and connects it; once connected, the client scans the
 * path. When the scan completes, it calls notifyChange on the returned URI. If no URI came back,
 * it starts a second scan through the static MediaScannerConnection.scanFile. After either branch
 * it disconnects its own connection.
 */
package com.lambda.downloader.dialogs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.reporting.errors.ErrorLogger;

public class MediaScanHelper {
    public static void scanFile(Context context, String filePath){
        new ScanClient(filePath, context).connect();
    }

    private final static class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private final Context context;
        private final String filePath;
        private final MediaScannerConnection connection;


        public ScanClient(String filePath, Context context) {
            this.filePath = filePath;
            this.context = context;
            this.connection = new MediaScannerConnection(context, this);
        }

        public void connect(){
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type leaves the scanner to infer the type from the file.
            connection.scanFile(filePath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            try {
                //We have valid URI, scanning is finished.
                if (uri != null) {
                    context.getContentResolver().notifyChange(uri, null);
                } else {
                    MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                try {
                                    context.getContentResolver().notifyChange(uri, null);

                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Disconnect runs after both branches, since the retry manages its own connection.
            connection.disconnect();
        }
    }

}
