/*
 * Plays one video, given by the videoUrl and streamed extras, and lets the user download or share
 * it. The streamed flag drives every branch. A streamed video is loaded by URI, shows the AppBrain
 * banner and offers download from the menu. A local video is loaded by path, tries an
 * interstitial, loads a Google Mobile Ads banner and offers share. Download asks for confirmation,
 * then queues the URL with DownloadManager or hands it to DownloadTask. DownloadTask is used when
 * remote settings call for it or an exception rules DownloadManager out, and its completion
 * broadcasts use the actions the inherited receiver listens for.
 */
package com.lambda.downloader.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.appbrain.AppBrainBanner;
import com.appbrain.AppBrain;
import com.reporting.errors.ErrorLogger;
import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lambda.AdManagerProvider;
import com.lambda.InterstitialHelper;
import com.lambda.downloader.dialogs.DownloadTask;
import com.lambda.downloader.model.DownloadRecord;
import com.lambda_apps.insta_fb_vid_dlder.R;

import java.io.File;
import java.io.IOException;

public class VideoPlayerActivity extends BaseDownloadActivity {
    FullscreenVideoLayout videoLayout;

    private String videoUrl;

    private MenuItem downloadItem;
    private MenuItem shareItem;

    private final String downloadStartedAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED";
    private boolean streamed = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        AppBrain.init(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        AdManagerProvider.getInstance(getApplicationContext()).showIfNeeded(this);

        videoLayout = (FullscreenVideoLayout) findViewById(R.id.myVideo);
        videoLayout.setActivity(this);

        // The videoUrl extra is required, since trim() is called on it directly. Trimming removes
        // surrounding whitespace before the value is parsed as a URI or used as a path.
        videoUrl = getIntent().getStringExtra("videoUrl").trim();
        // A missing extra defaults to false, which selects the local-file behaviour throughout.
        streamed = getIntent().getBooleanExtra("streamed", false);

        AppBrainBanner appBrain = (AppBrainBanner) findViewById(R.id.video_appBrainBanner);

        if(streamed) {
            appBrain.setVisibility(View.VISIBLE);
            appBrain.bringToFront();
        } else {
            //HIDE APPBRAIN ITEM
            appBrain.setVisibility(View.GONE);
            InterstitialHelper.tryShow(this);

            //AD BANNER IS HERE
            AdView adView = (AdView) findViewById(R.id.video_player_activity_admobBanner);
            adView.setVisibility(View.VISIBLE);
            adView.bringToFront();

            try {
                adView.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
            }
        }

        videoLayout.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to
                // report completion. The dialog's OK button closes the player. Any failure while
                // building or showing the dialog is ignored.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                    builder.setMessage(getString(R.string.cannot_play_vid));
                    builder.setPositiveButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            VideoPlayerActivity.this.finish();

                        }
                    });
                    builder.show();
                } catch(Exception e){}

                return true;
            }
        });

        videoLayout.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts on its own once the source is prepared, with the controls
                // hidden.
                videoLayout.hideControls();
                videoLayout.start();
            }
        });

        Uri vidUri = Uri.parse(videoUrl);

        // Streamed sources are set as a parsed URI, local ones as the raw path string. Load
        // failures are only logged, leaving the screen open with nothing playing.
        if(streamed) {
            try {
                videoLayout.setVideoURI(vidUri);
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        } else {
            try {
                videoLayout.setVideoPath(videoUrl);
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.video_player_menu, menu);
        // getItem(0) and getItem(1) rely on the menu resource listing share first and download
        // second.
        shareItem = menu.getItem(0);
        downloadItem = menu.getItem(1);
        // Exactly one of share and download is offered: download for streamed videos, which
        // DownloadManager can fetch, share for local files.
        if(!streamed){
            downloadItem.setVisible(false);
            downloadItem.setEnabled(false);
            shareItem.setVisible(true);
            shareItem.setEnabled(true);
        } else {
            downloadItem.setVisible(true);
            downloadItem.setEnabled(true);
            shareItem.setVisible(false);
            shareItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = true;

        // Each handled case returns true to consume the click; any other item goes to the
        // superclass.
        switch(item.getItemId()){
            //kill the activity when the home(close) button is clicked
            case android.R.id.home:
                finish();
                result = true;
                break;

            case R.id.action_download:
                downloadVideo();
                result = true;
                break;

            case R.id.action_share:
                shareVideo();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void shareVideo(){
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // Share is offered only for non-streamed videos, so videoUrl is a local path here, parsed
        // as a Uri for EXTRA_STREAM.
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoUrl));
        share.setType("video/*");
        startActivity(Intent.createChooser(share,"Share video via:") );
    }

    private void downloadVideo(){
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
        builder.setMessage(getString(R.string.download_dialog_msg));
        builder.setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The folder is named after the package and sits under external storage, the same
                // folder DownloadTask writes into. The result of mkdir is not checked.
                File targetDir = new File(Environment.getExternalStorageDirectory(), getPackageName());
                if (!targetDir.exists()) {
                    targetDir.mkdir();
                }

                // The file is named after the current time in milliseconds, for example
                // 1234567890123.mp4. Each download gets a fresh name unless two start within the
                // same millisecond.
                String fileName = System.currentTimeMillis() + ".mp4";

                try {
                    // Remote settings can force the DownloadTask fallback. With useOldDownloadTask
                    // set to true, an evenHigherThanKitkat value ending in true forces it on every
                    // API level; otherwise it is forced only on KitKat (API 19) and below. For
                    // example, useOldDownloadTask true with no evenHigherThanKitkat on API 21
                    // still uses DownloadManager. Forcing works by throwing into the catch below.
                    if (AppBrain.getSettings().get("useOldDownloadTask") != null && AppBrain.getSettings().get("useOldDownloadTask").equals("true")) {
                        if(AppBrain.getSettings().get("evenHigherThanKitkat") != null && AppBrain.getSettings().get("evenHigherThanKitkat").endsWith("true")) {
                            throw new Exception("Remote says use deprecated method");
                        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            throw new Exception("Remote says use deprecated method");
                        }
                    }

                    // DownloadManager fetches the URL itself and writes the file to the same
                    // package-named path. It makes the file visible to the media scanner and keeps
                    // a notification after completion.
                    DownloadManager downloadManager = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(videoUrl));
                    downloadRequest.setMimeType("video/mp4");
                    downloadRequest.setDestinationUri(Uri.parse("file://"+Environment.getExternalStorageDirectory() + File.separator + getPackageName() + File.separator+fileName));
                    downloadRequest.allowScanningByMediaScanner();
                    downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    long downloadId = downloadManager.enqueue(downloadRequest);
                    DownloadRecord record = new DownloadRecord(downloadId, fileName);
                    // Only this path sends the started broadcast; the DownloadTask path reports at
                    // the end with a success or fail broadcast instead.
                    sendBroadcast(new Intent(downloadStartedAction));

                } catch(Exception e){
                    // Reached on a forced fallback or on any failure in the DownloadManager path,
                    // such as a URI scheme DownloadManager.Request rejects. The same file name is
                    // reused.
                    new DownloadTask(getApplicationContext(), videoUrl, fileName).execute();

                }

                // The toast appears on both paths as soon as the download is handed off, not when
                // it finishes.
                Toast.makeText(getApplicationContext(), getString(R.string.download_started), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
}
