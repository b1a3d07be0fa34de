/*
 * Lists the downloads that the system DownloadManager reports as paused, pending or running, and
 * shows an empty-state text when there are none. A refresh runs on every resume and on every
 * download-complete or download-started broadcast received while the screen is visible. Each
 * refresh starts a background thread that queries DownloadManager and builds DownloadRecord rows,
 * then posts to the UI thread to swap the adapter's items and toggle visibility. A newer refresh
 * interrupts the older thread, which checks the flag between rows and before posting, so a
 * superseded load never overwrites the list. onCreate must have run first, because the UI post
 * uses the views and adapter set up there.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.reporting.errors.ErrorLogger;
import com.lambda.AdManagerProvider;
import com.lambda.InterstitialHelper;
import com.lambda.downloader.adapters.DownloadListAdapter;
import com.lambda.downloader.model.DownloadRecord;
import com.lambda_apps.insta_fb_vid_dlder.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadsProgressActivity extends BaseDownloadActivity {
    /**
     * The current background loader; each refresh replaces and interrupts it, and so do onPause
     * and onDestroy.
     */
    private Thread worker;
    /**
     * A custom broadcast action watched alongside DownloadManager's completion broadcast; any
     * intent carrying it triggers a refresh.
     */
    private final String downloadStartedAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED";
    /**
     * Created once so the same instance can be registered in onResume and unregistered in onPause
     * and onDestroy.
     */
    private DownloadReceiver receiver;
    private ListView listView;
    private TextView emptyView;
    private DownloadListAdapter adapter;

    public DownloadsProgressActivity() {
        this.loading = false;
        this.receiver = new DownloadReceiver();
    }

    private boolean loading;
    private com.google.android.gms.a.a_2 listener;

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) AdManagerProvider.getInstance(this.getApplicationContext()).addMarketLink(listener);
        // Registered here and unregistered in onPause, so broadcasts only cause reloads while the
        // screen is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(downloadStartedAction);
        registerReceiver(receiver, filter);
        // Reloading on every resume picks up downloads that started or finished while the screen
        // was hidden.
        refreshDownloads();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onDestroy repeats this after onPause, and unregistering a receiver that is not
        // registered throws IllegalArgumentException, which the empty catch absorbs.
        try {
            if (worker != null) worker.interrupt();
            unregisterReceiver(receiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (worker != null) worker.interrupt();
            unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
    }

    public void refreshDownloads() {
        // interrupt only sets a flag, and loadDownloads stops at its next check; because
        // loadDownloads is synchronized, the new thread waits until the old one has left it.
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadDownloads();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        worker.start();
    }

    /**
     * Synchronized on the activity, so at most one load touches the cursor and posts results at a
     * time.
     */
    private synchronized void loadDownloads() {
        final ArrayList<DownloadRecord> downloads = new ArrayList<>();
        DownloadManager downloadManager = (DownloadManager)
                getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them matches any of the three; successful
        // and failed downloads are left out.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED
                | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);


        Cursor cur = null;

        try {
            cur = downloadManager.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    int idColumnIndex = cur.getColumnIndex(DownloadManager.COLUMN_ID);
                    int filenameColumnIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    do {

                        // Checked on every row so an interrupted load quits without posting; the
                        // finally block still closes the cursor.
                        if (Thread.currentThread().isInterrupted()) return;

                        long id = cur.getLong(idColumnIndex);
                        String filename = cur.getString(filenameColumnIndex);
                        if (filename != null) {
                            // Only paths containing the package name are kept. The path is
                            // lower-cased but the package name is not. For example,
                            // "/sdcard/<package>/Clip.mp4" passes and is shown as "Clip.mp4".
                            if(filename.toLowerCase().contains (this.getPackageName())){
                                // With no separator, lastIndexOf returns -1 and the whole string
                                // is kept.
                                filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
                                downloads.add(new DownloadRecord(id, filename));
                            }
                        }
                        else
                            downloads.add(new DownloadRecord(id, "Unknown file"));
                    } while (cur.moveToNext());
                }
                cur.close();
            }

            // A final check so a load interrupted after the cursor loop does not replace a newer
            // result.
            if (Thread.currentThread().isInterrupted()) return;

            // The views and the adapter may only be touched on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (downloads.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        // The adapter keeps this list instance, and its cancel buttons remove
                        // entries from it directly.
                        adapter.setItems(downloads);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                }
            });

        } catch (Exception e) {
            if (cur != null && !cur.isClosed()) cur.close();
            ErrorLogger.log(e);
        } finally {
            // Also covers the early return inside the loop, which leaves the cursor open.
            if (cur != null && !cur.isClosed()) cur.close();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads_progress);
        InterstitialHelper.tryShow(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(ContextCompat.getColor(
                getApplicationContext(), R.color.white));
        toolbar.setTitle(getString(R.string.short_app_name));
        listView = (ListView) findViewById(R.id.current_downloads_listView);
        emptyView = (TextView) findViewById(R.id.no_ongoing_download);
        // Starts empty; the refresh from the first onResume fills it.
        this.adapter = new DownloadListAdapter(new ArrayList<DownloadRecord>(), this);
        listView.setAdapter(adapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores the intent's contents; any matching broadcast causes a full reload.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDownloads();
        }
    }
}
