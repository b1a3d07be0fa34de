/*
 * Application setup run at process start: crash reporting, ad and promotion SDKs, analytics
 * trackers, a download-completion receiver, and a background media scan of the app's external
 * folder. Trackers are created on demand and cached per type, so each type keeps one Tracker for
 * the life of the process.
 */
package com.lambda;

import android.app.Application;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.lambda.downloader.receivers.DownloadCompleteReceiver;
import com.lambda_apps.insta_fb_vid_dlder.R;
import com.reporting.errors.ErrorLogger;
import com.thefinestartist.Base;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LambdaApp extends Application {
    /**
     * Filled only inside the synchronized getTracker; the setup methods and trackScreen reach it
     * through that call.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers ErrorLogger with Fabric first, before the later steps that call
        // ErrorLogger.logException.
        Fabric.with(this, new ErrorLogger());
        Base.initialize(getApplicationContext());

        try {
            // Any exception from ad SDK setup is swallowed so the rest of onCreate still runs.
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception ex){}

        AppBrain.initApp(getApplicationContext());

        setupGlobalTracker();
        setupAppTracker();
        registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        scanDownloadedFiles();
    }

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Builds a tracker only on the first request for a type. APP_TRACKER comes from a string
     * resource, GLOBAL_TRACKER from an XML config, and any other value from the ecommerce XML.
     * Each new tracker also sets the shared analytics logger to verbose and turns on advertising
     * ID collection.
     */
    synchronized public Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(getString(R.string.app_tracker));
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    public void setupGlobalTracker() {
        Tracker tracker = getTracker(TrackerType.GLOBAL_TRACKER);
        tracker.enableAutoActivityTracking(true);

        // Sends one event, with the app name as its category, per process start.
        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.app_name)).build());
    }

    public void setupAppTracker() {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        tracker.enableAutoActivityTracking(true);
        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.app_name)).build());
    }

    public void trackScreen(String screenName) {
        Tracker tracker = getTracker(TrackerType.APP_TRACKER);
        // Sends an event, not a screen-view hit, with the screen name as its category.
        tracker.send(new HitBuilders.EventBuilder().setCategory(screenName).build());
    }

    // Lets the media scanner index the files already stored in the app's folder
    private void scanDownloadedFiles() {
        // Runs on a new thread so listing external storage does not delay onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(Environment.getExternalStorageDirectory(), getPackageName());
                    // isDirectory is checked first through short-circuiting. Only top-level
                    // entries are collected, and subdirectory paths are included.
                    if (dir.isDirectory() && dir.listFiles().length != 0) {
                        ArrayList<String> files = new ArrayList<>();
                        File[] dirFiles = dir.listFiles();
                        for (File file : dirFiles) {
                            files.add(file.getAbsolutePath());
                        }
                        String[] strs = new String[files.size()];
                        strs = files.toArray(strs);
                        // Null MIME types let the scanner infer each type, and the null callback
                        // means no completion notice.
                        MediaScannerConnection.scanFile(getApplicationContext(), strs, null, null);
                    }
                } catch ( Exception ex ){
                    ErrorLogger.logException(ex);
                }
            }
        }).start();
    }
}
