/*
 * Replaces Robolectric's DownloadManager shadow in tests that install it via @Config, so code
 * reading a download's local filename gets the path of its destination URI.
 */
package com.lambda;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** The host's DownloadManager: Robolectric's, answering COLUMN_LOCAL_FILENAME with the destination path as Android does. */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public String getString(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                        ? Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath()
                        : super.getString(column);
            }
        };
    }
}
