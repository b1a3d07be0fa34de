/*
 * Loads an interstitial ad, starts ClipboardMonitorService unless it is already running, and then
 * moves on to GridActivity. If read and write storage permission are already held, it waits 1500
 * ms before moving on. Otherwise it asks for both, and onRequestPermissionsResult opens
 * GridActivity only if both end up granted. If not, it shows a toast and closes.
 */
package com.lambda.downloader.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.lambda.InterstitialHelper;
import com.lambda.downloader.services.ClipboardMonitorService;
import com.lambda_apps.insta_fb_vid_dlder.R;

/**
 * SplashScreen Activity
 */
public class SplashScreenActivity extends Activity {

    // Splash screen timer
    final int splashDelayMs = 1500;
    final String prefsName="MyPrefsFile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The ad is only loaded here; other screens such as InstagramBrowser call
        // InterstitialHelper.tryShow.
        InterstitialHelper.loadAd(this);
        //START CLIPBOARD MONITOR SERVICE IF ISN'T RUNNING
        if (!isServiceRunning(ClipboardMonitorService.class)) {
            Intent clipboardServiceIntent = new Intent(this, ClipboardMonitorService.class);
            startService(clipboardServiceIntent);
        }

        //GET STORAGE PERMISSIONS
        if (hasStoragePermissions()) {
            // After splashDelayMs (1500 ms) the runnable runs on this thread's looper and opens
            // GridActivity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Start the next activity
                    Intent grid = new Intent(SplashScreenActivity.this, GridActivity.class);
                    startActivity(grid);

                    // Close the activity so the user won't able to go back this
                    // activity pressing Back button
                    finish();
                }
            }, splashDelayMs);
        } else {
            //Request Permissions
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    1
            );
        }
    }

    /**
     * Below API 23 (M) permissions are granted at install time, so it returns true. From API 23
     * on, both permissions must be granted; for example, write granted with read denied returns
     * false.
     */
    public boolean hasStoragePermissions() {
        // return true if API version < Android M (6.0)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // Check if we have write and read permission
            int permissionForWrite = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionForRead = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionForWrite == PackageManager.PERMISSION_GRANTED && permissionForRead == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The request code is not checked. An empty grantResults, which Android passes when the
     * request is interrupted, counts as a refusal. Otherwise the grant state is read again through
     * hasStoragePermissions instead of from grantResults, so both permissions must be held to go
     * on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults != null && grantResults.length > 0) {
            if (hasStoragePermissions()) {
                startActivity(new Intent(this, GridActivity.class));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "You need to grant permissions", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(getApplicationContext(), "You need to grant permissions", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Compares fully qualified class names with those of the running services that ActivityManager
     * reports, so a service with the same simple name in another package does not count.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
