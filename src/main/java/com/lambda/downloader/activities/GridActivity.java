/*
 * Shows the app's downloaded videos and images as one grid, newest first, and lets the user open,
 * share, delete or rename each file. The grid is filled by a background thread started from
 * restartLoaderThread, which queries MediaStore for video and image rows whose path contains the
 * package name, drops rows whose file no longer exists, and posts the merged list to the adapter
 * on the UI thread. A ContentObserver registered in onResume restarts that thread on every media
 * change, including changes the activity makes itself. The volatile count and newest-id fields are
 * shared by the loader thread and the UI thread, and they let a reload skip rebuilding the list
 * when nothing has changed.
 */
package com.lambda.downloader.activities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.reporting.errors.ErrorLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lambda.AdManagerProvider;
import com.lambda.downloader.adapters.MediaThumbnailAdapter;
import com.lambda.downloader.model.DownloadedFile;
import com.lambda_apps.insta_fb_vid_dlder.R;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the adapter, the observer and the current loader thread. onCreate must run before
 * onResume, because the loader posts results into mediaAdapter and noVideosText, which onCreate
 * assigns.
 */
public class GridActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate from the "rating" preferences file.
     */
    SharedPreferences prefs;
    /**
     * Its item clicks pass the tapped position to showItemOptionsDialog.
     */
    GridView gridView;
    /**
     * Shown when the query finds no rows and hidden otherwise; confirmDelete also toggles it after
     * removing an item.
     */
    TextView noVideosText;

    /**
     * Starts empty in onCreate. The loader replaces its whole list through setItems, and
     * confirmDelete removes single items.
     */
    MediaThumbnailAdapter mediaAdapter;

    /**
     * Created once by createContentObserver. It is registered in onResume and unregistered in
     * onPause, onStop and onDestroy.
     */
    private ContentObserver mediaObserver;
    /**
     * The most recently started loader. restartLoaderThread interrupts it before replacing it.
     */
    private Thread loaderThread;

    /**
     * Values seen by the current load: the row count and the _ID of the first (newest) row, or -1
     * when there are none. They are written on the loader thread, so they are volatile.
     */
    private volatile int videoCount=-1;
    private volatile long videoLastId=-1;
    /**
     * Values from the last load that reached the adapter. They start at -2, which a real count (0
     * or more) or id (-1 or a row id) never equals, so the first load always rebuilds. Setting a
     * field back to -2 forces the next load to rebuild.
     */
    private volatile int lastVideoCount=-2;
    private volatile long lastVideoLastId=-2;

    /**
     * Same scheme as the video fields, for the image query.
     */
    private volatile int imageCount=-1;
    private volatile long imageLastId=-1;
    private volatile int lastImageCount=-2;
    private volatile long lastImageLastId=-2;


    /**
     * Opens a rename dialog for a video. The text field is prefilled with the title cut before
     * ".mp4", so "clip.mp4" shows "clip". The title must contain ".mp4", or indexOf returns -1 and
     * substring throws.
     */
    void showVideoRenameDialog(final DownloadedFile item){

                // The layout is inflated with a null parent because the dialog supplies the
                // container once setView is called.
                final View inflatedView = LayoutInflater.from(
                        GridActivity.this).inflate(R.layout.rename_dialog, null);

                final AlertDialog.Builder dial = new AlertDialog.Builder(
                        GridActivity.this);
                        dial.setView(inflatedView);

                final EditText input = (EditText) inflatedView.findViewById(R.id.rename_edittext);

                input.setText(item.getTitle().substring(0,item.getTitle().indexOf(".mp4")));

                dial.setCancelable(true);

                dial.setPositiveButton(R.string.rename_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                final String newName=input.getText().toString();

                                // A path ending in ".mp4" goes to renameImage, which updates the
                                // video MediaStore row. Any other path goes to renameVideo, which
                                // updates the image row.
                                if(item.getAbsolutePath().endsWith(".mp4")){
                                    renameImage(item,newName);
                                }
                                else{
                                    renameVideo(item,newName);
                                }

                            }
                        })
                        .setNegativeButton(R.string.rename_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

        // The dialog is created before the focus listener is attached because the listener needs
        // its window to set the soft-input mode.
        final AlertDialog alertDial = dial.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if(hasFocus){
                    // Keeps the keyboard open while the name field has focus, so the user can type
                    // at once.
                    alertDial.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

                alertDial.show();

                // requestFocus runs after show(), so the dialog window exists when the focus
                // listener fires and sets the keyboard mode.
                try {
                    input.requestFocus();
                }catch(Exception e){
                    ErrorLogger.logError(e);
                }

    }

    /**
     * Same dialog as showVideoRenameDialog, but the prefill cuts the title before ".jpg", so the
     * title must contain ".jpg".
     */
    void showImageRenameDialog(final DownloadedFile item){

        final View inflatedView = LayoutInflater.from(
                GridActivity.this).inflate(R.layout.rename_dialog, null);

        final AlertDialog.Builder dial = new AlertDialog.Builder(
                GridActivity.this);
        dial.setView(inflatedView);

        final EditText input = (EditText) inflatedView.findViewById(R.id.rename_edittext);

        input.setText(item.getTitle().substring(0,item.getTitle().indexOf(".jpg")));

        dial.setCancelable(true);

        dial.setPositiveButton(R.string.rename_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        final String newName=input.getText().toString();

                        // The dispatch is the same as in the video dialog: ".mp4" paths go to
                        // renameImage, everything else to renameVideo.
                        if(item.getAbsolutePath().endsWith(".mp4")){
                            renameImage(item,newName);
                        }
                        else{
                            renameVideo(item,newName);
                        }

                    }
                })
                .setNegativeButton(R.string.rename_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });

        final AlertDialog alertDial = dial.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if(hasFocus){
                    alertDial.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        alertDial.show();

        try {
            input.requestFocus();
        }catch(Exception e){
            ErrorLogger.logError(e);
        }

    }

    /**
     * Renames the file in place and keeps its extension. For "/x/pkg/a.jpg" and newName "b", the
     * extension is ".jpg", the directory is "/x/pkg/", and the target is "/x/pkg/b.jpg". If the
     * target exists, only a toast is shown. If renameTo fails, nothing changes and no message
     * appears.
     */
    void renameVideo(DownloadedFile item,String newName){

        final String pathAbsolute=item.getAbsolutePath();

        final String extension=pathAbsolute.substring(
                pathAbsolute.lastIndexOf("."),pathAbsolute.length());

        // Keeps everything up to and including the last "/", so the file stays in the same folder.
        String newPath=pathAbsolute.substring(0,pathAbsolute.lastIndexOf("/")+1);

        newPath += newName + extension;

        File newFile = new File(newPath);

        if(newFile.exists()){
            Toast.makeText(this,R.string.file_name_exists, Toast.LENGTH_LONG).show();
        }
        else{
            if(item.renameTo(newFile)){

                // Points the image MediaStore row at the new path, so the next query still finds
                // the file under its old _ID.
                updateImageMediaPath(item, newPath);

                item.setTitle(newName + extension);

                // Resets lastImageLastId to -2 so the reload rebuilds the list even when the image
                // count and newest id are unchanged.
                lastImageLastId = -2;
                restartLoaderThread();

            }
        }

    }

    /**
     * Has the same path building and existence check as renameVideo. On success it updates the
     * video MediaStore row and resets lastVideoLastId, so the next load rebuilds the list.
     */
    void renameImage(DownloadedFile item,String newName){

        final String pathAbsolute=item.getAbsolutePath();

        final String extension=pathAbsolute.substring(
                pathAbsolute.lastIndexOf("."),pathAbsolute.length());

        String newPath=pathAbsolute.substring(0,pathAbsolute.lastIndexOf("/")+1);

        newPath += newName + extension;

        File newFile = new File(newPath);

        if(newFile.exists()){
            Toast.makeText(this,R.string.file_name_exists, Toast.LENGTH_LONG).show();
        }
        else{
            if(item.renameTo(newFile)){

                updateVideoMediaPath(item, newPath);

                item.setTitle(newName + extension);

                lastVideoLastId = -2;
                restartLoaderThread();

            }
        }

    }

    /**
     * Writes newPath into the DATA column of the video row whose _ID equals the item's media id.
     * For id 42 the selection is "_id=42" and takes no arguments.
     */
    void updateVideoMediaPath(DownloadedFile item,String newPath){

        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Video.VideoColumns.DATA, newPath);

        getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values,
                MediaStore.Video.VideoColumns._ID + "=" + item.getMediaId(),
                null);

    }

    /**
     * Does the same as updateVideoMediaPath, on the images table.
     */
    void updateImageMediaPath(DownloadedFile item,String newPath){

        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.ImageColumns.DATA, newPath);

        getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values,
                MediaStore.Images.ImageColumns._ID + "=" + item.getMediaId(),
                null);

    }

    /**
     * Lists Open, Share, Delete, Rename and Cancel. The `which` index of the click follows that
     * array order, from 0 to 4.
     */
    public void showItemOptionsDialog(final int position) {
        final CharSequence[] items =
                {  getResources().getString(R.string.open_option),
                        getResources().getString(R.string.share_option),
                        getResources().getString(R.string.delete_option), getResources().getString(R.string.renameFile), getResources().getString(R.string.cancel_option) };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The item is read by position when the grid was tapped, so a reload that re-sorts the
        // grid while the dialog is open does not change which file the option acts on.
        final DownloadedFile item = mediaAdapter.getMediaItem(position);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    // Any path that does not end in ".mp4" is treated as a JPEG for both opening
                    // and sharing.
                    String type = "video/*";

                    if (!item.getAbsolutePath().endsWith(".mp4")) {
                        type = "image/jpg";
                    }

                    if (which == 0) {
                        // Videos open in this app's VideoPlayerActivity as a local file
                        // ("streamed" false). Images go to whichever app handles ACTION_VIEW for
                        // the file URI.
                        if(item.getAbsolutePath().endsWith(".mp4")) {
                            Intent videoView = new Intent(GridActivity.this, VideoPlayerActivity.class);
                            videoView.putExtra("videoUrl", item.getAbsolutePath());
                            videoView.putExtra("streamed", false);
                            startActivity(videoView);
                        }
                        else{
                            Intent mediaIntent = new Intent();
                            mediaIntent.setAction(android.content.Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(Uri.fromFile(item), type);
                            startActivity(mediaIntent);
                        }
                    }

                    if (which == 1) {
                        // Sends the file as an EXTRA_STREAM file URI through a chooser, with the
                        // MIME type picked above.
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(item));
                        share.setType(type);
                        startActivity(Intent.createChooser(share, "Send video via:"));
                    }

                    if (which == 2) {
                        confirmDelete(item, position);
                    }

                    if(which == 3){

                        if(item.getAbsolutePath().endsWith(".mp4")){
                            showVideoRenameDialog(item);
                        }
                        else{
                            showImageRenameDialog(item);
                        }

                    }

                    if (which == 4) {
                        dialog.dismiss();
                    }
                }
                catch(Exception e){
                    ErrorLogger.logError(e);
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation before deleting. On Yes, the file is deleted, its MediaStore row is
     * removed, and the adapter drops the item right away instead of waiting for a reload.
     */
    public void confirmDelete(final DownloadedFile item, final int position) {

        final AlertDialog.Builder confirmBuilder =
                new AlertDialog.Builder(
                        this);
        confirmBuilder.setMessage(
                getResources().getString(R.string.delete_alert));

        confirmBuilder.setPositiveButton(getString(R.string.confirm_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // A failing file delete is ignored, so the MediaStore row and the grid
                        // item are still removed.
                        try{
                            item.delete();
                        }
                        catch(Exception e){}
                        try{
                            // The null URI makes deleteMediaEntry choose the table from the file
                            // extension. Removing the row also notifies mediaObserver, which
                            // starts a reload.
                            deleteMediaEntry(item,null);
                            mediaAdapter.removeItem(item);

                            if(mediaAdapter.getCount() > 0){
                                noVideosText.setVisibility(View.INVISIBLE);
                            }
                            else{
                                noVideosText.setVisibility(View.VISIBLE);
                            }
                        }
                        catch(Exception e){
                            ErrorLogger.logError(e);
                        }

                    }
                });

        confirmBuilder.setNegativeButton(getString(R.string.confirm_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dial, int i) {
                        dial.cancel();
                    }
                });
        // The builder has already been configured at this point; the dialog is only shown for a
        // non-null item.
        if (item != null) {
            confirmBuilder.show();
        }
    }

    /**
     * Removes the item's MediaStore row. With a table URI, only that table is tried; if that
     * delete throws, the method falls back to the extension rule. Without a URI, a path ending in
     * ".jpg" (case-insensitive) selects the images table and anything else the videos table.
     */
    private void deleteMediaEntry(DownloadedFile item,Uri mediaUri) {

        if (mediaUri != null) {
            try {
                getContentResolver().delete(ContentUris.withAppendedId(mediaUri, item.getMediaId()), null, null);
                return;
            } catch (Exception e) {ErrorLogger.logError(e);}
        }
        if (item.getFilePath().toLowerCase().endsWith(".jpg")) {
            getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.getMediaId()), null, null);
        } else {
            getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getMediaId()), null, null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is built only on the first resume and reused after that.
        createContentObserver();

        // notifyForDescendants is true, so changes to single rows under each table URI also
        // trigger a reload.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        // Reloads on every resume, because changes made while paused were not observed.
        restartLoaderThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops observing and stops any running load while the activity is not in the foreground.
        // onStop and onDestroy repeat the same steps.
        try {
            getContentResolver().unregisterContentObserver(mediaObserver);
            if (loaderThread != null) {
                loaderThread.interrupt();
            }
        }
        catch(Exception e){
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            getContentResolver().unregisterContentObserver(mediaObserver);
            if (loaderThread != null) {
                loaderThread.interrupt();
            }
        }
        catch(Exception e){
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getContentResolver().unregisterContentObserver(mediaObserver);
            if (loaderThread != null) {
                loaderThread.interrupt();
            }
        }
        catch(Exception e){
        }
        // Resets the last video values to -2, so a later load through this instance rebuilds the
        // video part of the list.
        lastVideoCount=-2;
        lastVideoLastId=-2;
    }

    /**
     * The Handler is created on the calling thread, which is the main thread when called from
     * onResume, so onChange runs there. deliverSelfNotifications returns true, so the activity's
     * own renames and deletes also trigger reloads.
     */
    private void createContentObserver() {
        if (mediaObserver == null) {
            mediaObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    restartLoaderThread();
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // The framework's two-argument onChange forwards to the one-argument overload,
                    // so one notification can call restartLoaderThread twice. The first thread is
                    // then interrupted while it is still in its initial sleep.
                    super.onChange(selfChange, uri);
                    restartLoaderThread();
                }

                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }
            };
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.grid_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two checks are independent, and the item is always passed on to super.
        if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(GridActivity.this,InstagramHelpActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.action_go_to_download_progress) {
            Intent intent = new Intent(GridActivity.this,DownloadsProgressActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grid);

        // This folder under external storage is named after the package. The media queries match
        // paths containing the package name, so files here are the ones listed. The result of
        // mkdir is not checked.
        final File directory = new File(
                Environment
                        .getExternalStorageDirectory(),
                getPackageName());
        if (!directory.exists())
            directory.mkdir();


        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // A counter in "MyPrefsFile". While it is 0, the block below runs; it then stores 1, so
        // the block runs once per install unless the data is cleared.
        final int appStartCount = prefs.getInt("my_first_time3", 0);

        if(appStartCount==0){

            // On API 23 and higher, the overlay permission is granted in a system screen, so the
            // app opens that screen for this package if it is not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                            "package:" + getPackageName()));
                    startActivity(intent);
                }
            }

            final SharedPreferences.Editor edit = prefs.edit();
            int newValue = appStartCount + 1;
            edit.putInt("my_first_time3", newValue).apply();
        }



        final View browseFacebookFab=
                findViewById(R.id.facebook_fab);

        browseFacebookFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(GridActivity.this, FacebookBrowser.class);
                startActivity(intent);

            }
        });

        final View browseInstagramFab=
                findViewById(R.id.instagram_fab);

        browseInstagramFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(GridActivity.this, InstagramBrowser.class);
                startActivity(intent);

            }
        });

        // Shows an ad through AdManagerProvider according to its own rules. Banner loading below
        // is wrapped in try/catch, so an ad failure does not stop the setup.
        AdManagerProvider.getInstance(getApplicationContext()).showIfNeeded(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.gridToolbar);
        toolbar.setTitle(getString(R.string.short_app_name));

        setSupportActionBar(toolbar);

        AppBrain.init(this);

        AdView adView = (AdView) findViewById(R.id.grid_admobBanner);

        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
        catch(Exception e){}

        noVideosText=(TextView)findViewById(R.id.noVideosTextView);

        this.prefs = getSharedPreferences("rating", MODE_WORLD_READABLE);
        gridView = (GridView) findViewById(R.id.videosGrid);
        // Only the position is passed on; showItemOptionsDialog looks up the item itself.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, final long id) {

                showItemOptionsDialog(position);

            }
        });

        // The adapter starts with an empty list; the first load from onResume fills it.
        mediaAdapter = new MediaThumbnailAdapter(
                getApplicationContext(), new ArrayList<DownloadedFile>());

        gridView.setAdapter(mediaAdapter);
    }

    /**
     * Replaces any running load with a new one. Interrupting is cooperative: the old thread stops
     * at its next sleep or interrupt check. Because loadMediaItems is synchronized on the
     * activity, the new thread waits until the old one leaves it.
     */
    private void restartLoaderThread(){
        try{
            if(loaderThread != null){
                loaderThread.interrupt();
                loaderThread=null;
            }
        }
        catch(Exception e){
        }
        loaderThread = new Thread(new Runnable() {

            Cursor videoCursor;
            Cursor imageCursor;

            @Override
            public void run() {
                // The cursors are passed as arguments, and loadMediaItems reassigns its own
                // parameters, not these fields.
                loadMediaItems(videoCursor,imageCursor);
            }

            @Override
            protected void finalize() throws Throwable {
                closeCursor(videoCursor);
                closeCursor(imageCursor);
                super.finalize();
            }
        });
        loaderThread.start();

    }


    /**
     * Reads the _ID of the row the cursor is on, so it must be called after moveToFirst, when that
     * row is the newest by DATE_ADDED. It stores the count and id in videoCount and videoLastId.
     * Example: 3 rows with newest id 57, against last values 3 and 57, returns false; a new
     * download makes it 4/58 and returns true.
     */
    private boolean isVideoListChanged(Cursor videoCursor){
        int count=videoCursor.getCount();

        if(count > 0) {
            int idColumnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
            videoLastId=videoCursor.getLong(idColumnIndex);
        }
        else{
            videoLastId=-1;
        }
        videoCount=count;

        return videoCount!=lastVideoCount || videoLastId!=lastVideoLastId;

    }


    /**
     * Same check for images. Because the caller combines the two checks with ||, this runs only
     * when the video check returns false.
     */
    private boolean isImageListChanged(Cursor imageCursor){
        int count=imageCursor.getCount();

        if(count > 0) {
            int idColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
            imageLastId=imageCursor.getLong(idColumnIndex);
        }
        else{
            imageLastId=-1;
        }
        imageCount=count;

        return imageCount!=lastImageCount || imageLastId!=lastImageLastId;

    }




    /**
     * Selects the _ID and path of every video whose path contains the package name (LIKE
     * '%package%'), newest DATE_ADDED first. The first row then gives the newest id used for
     * change detection.
     */
    private Cursor queryVideos(){
        final String[] projection =
                { MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.DATA };
        final Uri videosList = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        return getContentResolver().query(
                videosList,
                projection,
                MediaStore.Video.Media.DATA + " like ? ",
                new String[] { "%"+getPackageName()+"%" },
                MediaStore.Video.Media.DATE_ADDED + " DESC");
    }


    /**
     * Same query on the images table. The Video column constants are the shared MediaColumns names
     * "_data" and "date_added", so they apply to images too.
     */
    private Cursor queryImages(){
        final String[] projection =
                { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

        final Uri videosList = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        return getContentResolver().query(
                videosList,
                projection,
                MediaStore.Video.Media.DATA + " like ? ",
                new String[] { "%"+getPackageName()+"%" },
                MediaStore.Video.Media.DATE_ADDED + " DESC");
    }

    /**
     * Runs on the loader thread and is synchronized, so two loads never run at once. It queries
     * both tables, rebuilds the list only when something changed, drops stale rows, sorts the rest
     * and posts them to the UI. An interrupt ends it quietly at any sleep or check.
     */
    private synchronized void loadMediaItems(Cursor videoCursor,Cursor imageCursor) {

        try {

            // The delay merges bursts of change notifications: each restart interrupts the
            // previous thread while it is still sleeping here.
            Thread.sleep(350);

            videoCursor=queryVideos();
            imageCursor=queryImages();

            // A null video cursor is retried once after 500 ms. A second null ends the load with a
            // logged exception.
            if(videoCursor==null){
                Thread.sleep(500);
                videoCursor=queryVideos();
                if(videoCursor==null){
                    throw(new Exception("Videos cursor is null"));
                }
            }

            if(imageCursor==null) {
                Thread.sleep(500);
                imageCursor = queryImages();
            }

            // A second null image cursor also ends the load; the video cursor is closed first.
            if(imageCursor==null){
                closeCursor(videoCursor);
                throw(new Exception("Images cursor is null"));
            }


            // On an empty cursor, moveToFirst returns false. The change checks handle a count of 0
            // without reading a row.
            videoCursor.moveToFirst();
            imageCursor.moveToFirst();


            // Rebuild the list only when the count or the newest id of either media set changed
            if (isVideoListChanged(videoCursor) || isImageListChanged(imageCursor)) {

                // Checked before any list building, so a superseded load does no extra work.
                if(Thread.currentThread().isInterrupted()){
                    closeCursor(videoCursor);
                    closeCursor(imageCursor);
                    return;
                }

                final ArrayList<DownloadedFile> items = new ArrayList<DownloadedFile>();

                if(videoCursor!=null && videoCursor.getCount() > 0) {

                    final int videoColumnIndex = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                    final int videoPathColumnIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                    final String separator = File.separator;

                    do {

                        if(Thread.currentThread().isInterrupted()){
                            closeCursor(videoCursor);
                            closeCursor(imageCursor);
                            return;
                        }

                        // The title is the text after the last separator: "/storage/pkg/a.mp4"
                        // gives "a.mp4". The full path and the _ID are kept with it.
                        DownloadedFile item = new DownloadedFile(videoCursor.getInt(videoColumnIndex),
                                videoCursor.getString(videoPathColumnIndex).substring(
                                        videoCursor.getString(videoPathColumnIndex).lastIndexOf(separator) + 1),
                                videoCursor.getString(videoPathColumnIndex));
                        if (item.exists()) {
                            items.add(item);
                        } else {
                            // A row whose file is gone is deleted from the videos table. That
                            // delete notifies the observer, which starts another load.
                            deleteMediaEntry(item, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        }

                    } while (videoCursor.moveToNext());
                }

                if(imageCursor!=null && imageCursor.getCount() > 0) {

                    final int imageColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
                    final int imagePathColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    final String separator = File.separator;

                    do {

                        if(Thread.currentThread().isInterrupted()){
                            closeCursor(videoCursor);
                            closeCursor(imageCursor);
                            return;
                        }

                        DownloadedFile item = new DownloadedFile(imageCursor.getInt(imageColumnIndex),
                                imageCursor.getString(imagePathColumnIndex).substring(
                                        imageCursor.getString(imagePathColumnIndex).lastIndexOf(separator) + 1),
                                imageCursor.getString(imagePathColumnIndex));
                        if (item.exists()) {
                            items.add(item);
                        } else {
                            deleteMediaEntry(item, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }

                    } while (imageCursor.moveToNext());
                }

                if(Thread.currentThread().isInterrupted()){
                    closeCursor(videoCursor);
                    closeCursor(imageCursor);
                    return;
                }

                // Merges videos and images into one order, newest file modification time first.
                Collections.sort(items, new DateComparator());

                // Based on the cursor row counts, not on how many files passed the existence
                // check.
                final int emptyVisibility = ((videoCursor!=null && videoCursor.getCount()>0) || (imageCursor!=null && imageCursor.getCount() > 0)) ? View.INVISIBLE : View.VISIBLE;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            noVideosText.setVisibility(emptyVisibility);
                            mediaAdapter.setItems(items);

                        }
                        catch(Exception e){
                            // Any failure while applying the list resets all last values to -2, so
                            // the next load rebuilds. This runs on the UI thread after the
                            // assignments below, so it overrides them.
                            lastVideoCount=-2;
                            lastVideoLastId=-2;
                            lastImageCount=-2;
                            lastImageLastId=-2;
                        }
                    }
                });

                // The last values are updated right after posting, before the UI thread has
                // applied the list; the catch block above undoes this on failure.
                lastVideoCount=videoCount;
                lastVideoLastId=videoLastId;

                lastImageCount=imageCount;
                lastImageLastId=imageLastId;
            }

            // Cursors are closed here and again in finally; closeCursor skips cursors that are
            // already closed.
            closeCursor(videoCursor);
            closeCursor(imageCursor);

        } catch (Exception e) {
            // The interrupt flag is set again because throwing InterruptedException cleared it.
            // Any other exception is logged.
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
            }else {
                ErrorLogger.logError(e);
            }
        }
        finally {
            closeCursor(videoCursor);
            closeCursor(imageCursor);
        }
    }

    /**
     * Accepts null and already closed cursors, so it can be called from several exit paths.
     */
    private void closeCursor(Cursor cur){
        if(cur!=null && !cur.isClosed())cur.close();
    }

    /**
     * Casts both arguments to DownloadedFile and orders them newest first. With lastModified
     * values 1000 (first) and 2000 (second), it compares 2000 to 1000, gets a positive result, and
     * sorts the second file first.
     */
    public class DateComparator implements Comparator{
        @Override
        public int compare(Object first, Object second) {
            return compareByLastModified((DownloadedFile)first, (DownloadedFile)second);
        }
        public int compareByLastModified(DownloadedFile first, DownloadedFile second) {
            return (Long.valueOf(second.lastModified())).compareTo(Long.valueOf(first.lastModified()));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every gain of window focus. It highlights the Facebook button with usage id "1";
        // clicking that spotlight opens a second one on the Instagram button with usage id "2".
        if(hasFocus){
            new SpotlightView.Builder(this)
                    .introAnimationDuration(400)
                    .enableRevalAnimation(true)
                    .performClick(false)
                    .fadeinTextDuration(400)
                    .headingTvColor(Color.parseColor("#ffff8022"))
                    .headingTvSize(32)
                    .headingTvText(getString(R.string.fb_browser_label))
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(16)
                    .subHeadingTvText(getString(R.string.fb_spotlight_desc))
                    .maskColor(Color.parseColor("#cc000000"))
                    .target(findViewById(R.id.facebook_fab))
                    .lineAnimDuration(400)
                    .lineAndArcColor(Color.parseColor("#ad4900"))
                    .dismissOnTouch(false)
                    .enableDismissAfterShown(false)
                    .usageId("1")
                    .setListener(new SpotlightListener() {
                        @Override
                        public void onUserClicked(String s) {
                            new SpotlightView.Builder(GridActivity.this)
                                    .introAnimationDuration(400)
                                    .enableRevalAnimation(true)
                                    .performClick(false)
                                    .fadeinTextDuration(400)
                                    .headingTvColor(Color.parseColor("#ffff8022"))
                                    .headingTvSize(32)
                                    .headingTvText(getString(R.string.insta_browser_label))
                                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                                    .subHeadingTvSize(16)
                                    .subHeadingTvText(getString(R.string.insta_spotlight_desc))
                                    .maskColor(Color.parseColor("#cc000000"))
                                    .target(findViewById(R.id.instagram_fab))
                                    .lineAnimDuration(400)
                                    .lineAndArcColor(Color.parseColor("#ad4900"))
                                    .dismissOnTouch(false)
                                    .enableDismissAfterShown(false)
                                    .usageId("2")
                                    .show();
                        }
                    })
                    .show();
        }
    }

}
