/*
 * Base activity that listens for download result broadcasts while it is in the foreground.
 * onCreate builds one DownloadResultReceiver bound to this activity. onResume registers it for the
 * success and fail actions, and onPause, onStop and onDestroy each try to unregister it.
 */
package com.lambda.downloader.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lambda.downloader.receivers.DownloadResultReceiver;

public class BaseDownloadActivity extends AppCompatActivity {
    BroadcastReceiver downloadReceiver;
    /**
     * These action strings match the ones DownloadTask broadcasts; if they differ, results never
     * reach the receiver.
     */
    final String successAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_SUCCESSFUL";
    final String failAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_FAILED";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadReceiver = new DownloadResultReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(successAction);
        filter.addAction(failAction);
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        try {
            unregisterReceiver(downloadReceiver);
        } catch(Exception e){
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        try {
            // Only the first of pause, stop or destroy after a resume finds the receiver
            // registered; later unregister calls throw, and the exception is swallowed.
            unregisterReceiver(downloadReceiver);
        } catch(Exception e){}
    }

    @Override
    protected void onStop(){
        super.onStop();
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e){}
    }
}
