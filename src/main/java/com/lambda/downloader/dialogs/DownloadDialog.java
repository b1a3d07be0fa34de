/*
 * Shows a dialog of download rows for the link lists passed in the fragment arguments "imagelist",
 * "videolist" and "m3u8list", plus an optional copyable text under "desc". There are up to four
 * image rows, three video rows and three playlist rows. Image and video rows hand a target file
 * path to DownloadHelper and then hide themselves. Each playlist row runs its own
 * StreamDownloadTask, which reads the playlist, fetches every listed segment and appends it to one
 * .mp4 file, showing percent progress and then open, share and delete actions. The download, view,
 * watch and playlist buttons first store a PermissionHelper in permissionRequest, and
 * onRequestPermissionsResult later calls its onGranted or onDenied. When there are no playlist
 * links, remainingCount closes the dialog once the last shown image or video row has started.
 */
package com.lambda.downloader.dialogs;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lambda.InterstitialHelper;
import com.lambda.downloader.activities.ImageViewerActivity;
import com.lambda.downloader.activities.VideoPlayerActivity;
import com.lambda_apps.insta_fb_vid_dlder.R;

import util.DownloadHelper;
import util.FileUtils;
import util.MediaUtils;
import util.PermissionHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Views whose names end in n belong to row n and act on list index n-1, so imageButton3 downloads
 * imageUrls.get(2). Images use suffixes 1 to 4; videos and playlists use 1 to 3.
 */
public class DownloadDialog extends DialogFragment {
    /**
     * Set in onCreateView to the number of image and video rows shown, capped at four and three.
     * startDownload lowers it by one per started row, but only when hasM3u8 is false.
     */
    int remainingCount;
    /**
     * A single request code is shared by every PermissionHelper built here and matched in
     * onRequestPermissionsResult. Because it is a final int with a constant initializer, it can be
     * used as a case label there.
     */
    final int permissionRequestCode = 123;
    private EditText imageNameField1;
    private EditText imageNameField2;
    private EditText imageNameField3;
    private EditText imageNameField4;
    ImageButton imageButton1;
    ImageButton imageButton2;
    ImageButton imageButton3;
    ImageButton imageButton4;
    ImageView thumbnail1;
    ImageView thumbnail2;
    ImageView thumbnail3;
    ImageView thumbnail4;
    Button viewButton1;
    Button viewButton2;
    Button viewButton3;
    Button viewButton4;
    private LinearLayout imageRow1;
    private LinearLayout imageRow2;
    private LinearLayout imageRow3;
    private LinearLayout imageRow4;
    private EditText videoNameField1;
    private EditText videoNameField2;
    private EditText videoNameField3;
    ImageButton videoButton1;
    ImageButton videoButton2;
    ImageButton videoButton3;
    Button watchButton1;
    Button watchButton2;
    Button watchButton3;
    private LinearLayout videoRow1;
    private LinearLayout videoRow2;
    private LinearLayout videoRow3;
    Button m3u8Button1;
    Button m3u8Button2;
    Button m3u8Button3;
    LinearLayout m3u8Row1;
    LinearLayout m3u8Row2;
    LinearLayout m3u8Row3;
    LinearLayout m3u8ButtonRow1;
    LinearLayout m3u8ButtonRow2;
    LinearLayout m3u8ButtonRow3;
    LinearLayout progressRow1;
    LinearLayout progressRow2;
    LinearLayout progressRow3;
    LinearLayout finalRow1;
    LinearLayout finalRow2;
    LinearLayout finalRow3;
    Button openButton1;
    Button openButton2;
    Button openButton3;
    Button shareButton1;
    Button shareButton2;
    Button shareButton3;
    Button deleteButton1;
    Button deleteButton2;
    Button deleteButton3;
    ProgressBar progressBar1;
    ProgressBar progressBar2;
    ProgressBar progressBar3;
    TextView progressText1;
    TextView progressText2;
    TextView progressText3;
    Button stopButton1;
    Button stopButton2;
    Button stopButton3;
    /**
     * One slot per playlist row for its running StreamDownloadTask. A slot is null until that row
     * starts, and its stop button sets it back to null. The cancel button cancels every non-null
     * slot.
     */
    AsyncTask downloadTask1 = null;
    AsyncTask downloadTask2 = null;
    AsyncTask downloadTask3 = null;
    /**
     * Output .mp4 path for each playlist row, assigned only when that row's download starts. The
     * stop, open, share and delete buttons for that row all read it.
     */
    String m3u8Path1;
    String m3u8Path2;
    String m3u8Path3;
    /**
     * onCreateView replaces these with the argument lists and then removes duplicates in place, so
     * the row indices refer to the deduplicated lists.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<String> videoUrls = new ArrayList<>();
    private ArrayList<String> m3u8Urls = new ArrayList<>();
    /**
     * True when the playlist argument list is not empty. While it is true, starting image or video
     * downloads never closes the dialog, so playlist progress stays on screen.
     */
    boolean hasM3u8 = false;
    String description;

    private TextView copyText;
    Button copyButton;
    Button cancelButton;

    /**
     * Holds the helper from the most recent permission-gated click. Every click replaces it, so a
     * permission result runs the action of the last button pressed.
     */
    PermissionHelper permissionRequest;
    /**
     * Assigned near the end of onCreateView, before any click can reach startDownload.
     * startDownload reads the downloader notification flag from it, which defaults to true.
     */
    SharedPreferences preferences;

    /**
     * Starts a download for one image or video link and retires its row. The target path is the
     * download folder, then the text of the row's name field (or a random name if that field is
     * empty), then MediaUtils.getExtension(url). For example, a field holding "clip" gives the
     * folder path + "/clip" followed by the extension for that URL.
     */
    void startDownload(String url, EditText editText, LinearLayout row) {
        // The row's name field may still have focus and the keyboard may be up, so the keyboard is
        // hidden before the row disappears.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        try {
            // If the first attempt with the typed name throws for any reason, the inner catch
            // retries once with a random name. Only if that retry also throws does the outer catch
            // show the failure toast, and in that case the row stays visible and the count is
            // unchanged.
            try {
                DownloadHelper.download(getActivity(), url, !editText
                        .getText().toString().isEmpty() ? getDownloadFolder() + File.separator
                        + editText.getText().toString() + MediaUtils.getExtension(url) : getDownloadFolder()
                        + File.separator + FileUtils.randomName() + MediaUtils.getExtension(url), preferences
                        .getBoolean(getResources().getString(R.string.pref_notificationdownloader), true));
                // Toasts are shown only while the fragment is visible, because this can run from a
                // permission callback after the dialog has gone.
                if (isVisible()) {
                    Toast.makeText(getActivity(), "Download started ...",
                            Toast.LENGTH_LONG).show();
                }
                // Hiding the row removes its button, so the same link cannot be started twice from
                // this dialog.
                row.setVisibility(LinearLayout.GONE);
                // With two images and one video and no playlist, remainingCount starts at 3, and
                // the third started row dismisses the dialog. When a playlist is present, the
                // count is left untouched.
                if (!hasM3u8) {
                    remainingCount--;
                    if (remainingCount == 0)
                        getDialog().dismiss();
                }
            } catch (Exception e) {
                DownloadHelper.download(getActivity(), url, getDownloadFolder()
                        + File.separator + FileUtils.randomName() + MediaUtils.getExtension(url), preferences
                        .getBoolean(getResources().getString(R.string.pref_notificationdownloader), true));
                if (isVisible()) {
                    Toast.makeText(getActivity(), "Download started ...",
                            Toast.LENGTH_LONG).show();
                }
                row.setVisibility(LinearLayout.GONE);
                if (!hasM3u8) {
                    remainingCount--;
                    if (remainingCount == 0)
                        getDialog().dismiss();
                }
            }
        } catch (Exception e) {
            if (isVisible()) {
                Toast.makeText(getActivity(),
                        "Failed. Please try again or try Other link.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the absolute path of a folder named after the app package at the root of external
     * storage. The folder is not created here, and both downloaders build their file paths from
     * it.
     */
    String getDownloadFolder() {
        File downloadFolder = new File(Environment.getExternalStorageDirectory(), getActivity().getPackageName());
        return downloadFolder.getAbsolutePath();
    }

    /**
     * Removes the title bar and stops a tap outside the window from closing the dialog.
     * requestFeature has to run before the dialog gets its content, which is why it is done when
     * the dialog is created and not later.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        while (true) {
            try {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Inflates the layout and binds every row view, reads and deduplicates the argument lists, and
     * shows one row per link up to the row caps. It then wires all listeners, loads preferences
     * and tries to show an interstitial before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newdownloaddialog, container, false);
        imageNameField1 = (EditText) view.findViewById(R.id.editimage1);
        imageNameField2 = (EditText) view.findViewById(R.id.editimage2);
        imageNameField3 = (EditText) view.findViewById(R.id.editimage3);
        imageNameField4 = (EditText) view.findViewById(R.id.editimage4);
        imageButton1 = (ImageButton) view.findViewById(R.id.image1);
        imageButton2 = (ImageButton) view.findViewById(R.id.image2);
        imageButton3 = (ImageButton) view.findViewById(R.id.image3);
        imageButton4 = (ImageButton) view.findViewById(R.id.image4);
        thumbnail1 = (ImageView) view.findViewById(R.id.vimage1);
        thumbnail2 = (ImageView) view.findViewById(R.id.vimage2);
        thumbnail3 = (ImageView) view.findViewById(R.id.vimage3);
        thumbnail4 = (ImageView) view.findViewById(R.id.vimage4);
        viewButton1 = (Button) view.findViewById(R.id.view1);
        viewButton2 = (Button) view.findViewById(R.id.view2);
        viewButton3 = (Button) view.findViewById(R.id.view3);
        viewButton4 = (Button) view.findViewById(R.id.view4);
        imageRow1 = (LinearLayout) view.findViewById(R.id.linearimage1);
        imageRow2 = (LinearLayout) view.findViewById(R.id.linearimage2);
        imageRow3 = (LinearLayout) view.findViewById(R.id.linearimage3);
        imageRow4 = (LinearLayout) view.findViewById(R.id.linearimage4);
        videoNameField1 = (EditText) view.findViewById(R.id.editvideo1);
        videoNameField2 = (EditText) view.findViewById(R.id.editvideo2);
        videoNameField3 = (EditText) view.findViewById(R.id.editvideo3);
        videoButton1 = (ImageButton) view.findViewById(R.id.video1);
        videoButton2 = (ImageButton) view.findViewById(R.id.video2);
        videoButton3 = (ImageButton) view.findViewById(R.id.video3);
        watchButton1 = (Button) view.findViewById(R.id.watch1);
        watchButton2 = (Button) view.findViewById(R.id.watch2);
        watchButton3 = (Button) view.findViewById(R.id.watch3);
        videoRow1 = (LinearLayout) view.findViewById(R.id.linearvideo1);
        videoRow2 = (LinearLayout) view.findViewById(R.id.linearvideo2);
        videoRow3 = (LinearLayout) view.findViewById(R.id.linearvideo3);
        m3u8Button1 = (Button) view.findViewById(R.id.m3u81);
        m3u8Button2 = (Button) view.findViewById(R.id.m3u82);
        m3u8Button3 = (Button) view.findViewById(R.id.m3u83);
        m3u8Row1 = (LinearLayout) view.findViewById(R.id.linearm3u81);
        m3u8Row2 = (LinearLayout) view.findViewById(R.id.linearm3u82);
        m3u8Row3 = (LinearLayout) view.findViewById(R.id.linearm3u83);
        m3u8ButtonRow1 = (LinearLayout) view.findViewById(R.id.btnleanerm3u81);
        m3u8ButtonRow2 = (LinearLayout) view.findViewById(R.id.btnleanerm3u82);
        m3u8ButtonRow3 = (LinearLayout) view.findViewById(R.id.btnleanerm3u83);

        progressRow1 = (LinearLayout) view.findViewById(R.id.progressleanerm3u81);
        progressRow2 = (LinearLayout) view.findViewById(R.id.progressleanerm3u82);
        progressRow3 = (LinearLayout) view.findViewById(R.id.progressleanerm3u83);
        finalRow1 = (LinearLayout) view.findViewById(R.id.finalleanerm3u81);
        finalRow2 = (LinearLayout) view.findViewById(R.id.finalleanerm3u82);
        finalRow3 = (LinearLayout) view.findViewById(R.id.finalleanerm3u83);
        openButton1 = (Button) view.findViewById(R.id.openm3u81);
        openButton2 = (Button) view.findViewById(R.id.openm3u82);
        openButton3 = (Button) view.findViewById(R.id.openm3u83);
        shareButton1 = (Button) view.findViewById(R.id.sharem3u81);
        shareButton2 = (Button) view.findViewById(R.id.sharem3u82);
        shareButton3 = (Button) view.findViewById(R.id.sharem3u83);
        deleteButton1 = (Button) view.findViewById(R.id.deletem3u81);
        deleteButton2 = (Button) view.findViewById(R.id.deletem3u82);
        deleteButton3 = (Button) view.findViewById(R.id.deletem3u83);
        progressBar1 = (ProgressBar) view.findViewById(R.id.progressbar1);
        progressBar2 = (ProgressBar) view.findViewById(R.id.progressbar2);
        progressBar3 = (ProgressBar) view.findViewById(R.id.progressbar3);
        progressText1 = (TextView) view.findViewById(R.id.txtprogress1);
        progressText2 = (TextView) view.findViewById(R.id.txtprogress2);
        progressText3 = (TextView) view.findViewById(R.id.txtprogress3);
        stopButton1 = (Button) view.findViewById(R.id.m3u8stop1);
        stopButton2 = (Button) view.findViewById(R.id.m3u8stop2);
        stopButton3 = (Button) view.findViewById(R.id.m3u8stop3);
        copyText = (TextView) view.findViewById(R.id.copytext);
        copyButton = (Button) view.findViewById(R.id.btncopytext);
        cancelButton = (Button) view.findViewById(R.id.cancel);

        // The caller must supply all three lists and the "desc" string. A null list or a null
        // description throws further down in this method.
        imageUrls = getArguments().getStringArrayList("imagelist");
        videoUrls = getArguments().getStringArrayList("videolist");
        m3u8Urls = getArguments().getStringArrayList("m3u8list");
        description = getArguments().getString("desc");
        // The check runs before deduplication, but removing duplicates never empties a list that
        // has entries, so the outcome is the same either way.
        if (m3u8Urls.size() > 0) {
            hasM3u8 = true;
        }
        /////remove duplicates
        HashSet<String> uniqueImageUrls = new HashSet<String>();
        uniqueImageUrls.addAll(imageUrls);
        imageUrls.clear();
        imageUrls.addAll(uniqueImageUrls);
        HashSet<String> uniqueVideoUrls = new HashSet<String>();
        uniqueVideoUrls.addAll(videoUrls);
        videoUrls.clear();
        videoUrls.addAll(uniqueVideoUrls);
        HashSet<String> uniqueM3u8Urls = new HashSet<String>();
        uniqueM3u8Urls.addAll(m3u8Urls);
        m3u8Urls.clear();
        m3u8Urls.addAll(uniqueM3u8Urls);

        // The rows shown, counted after duplicates are removed. Each started image or video
        // download decrements it in startDownload.
        remainingCount = Math.min(imageUrls.size(), 4) + Math.min(videoUrls.size(), 3);
        // Only indices 0 to 3 get a row, so any image links past the fourth are never shown.
        for (int i = 0; i < imageUrls.size(); i++) {
            if (i == 0) {
                imageRow1.setVisibility(LinearLayout.VISIBLE);
                try {
                    // A lowercase match for ".gif" anywhere in the URL, including in its query
                    // string, swaps that row's thumbnail for the GIF icon. Any other link keeps
                    // the layout's default picture.
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        thumbnail1.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // The default name is a random name with the row index appended, here 0. The user
                // can edit it before starting the download.
                imageNameField1.setText(FileUtils.randomName() + i);
            } else if (i == 1) {
                imageRow2.setVisibility(LinearLayout.VISIBLE);
                try {
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        thumbnail2.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                imageNameField2.setText(FileUtils.randomName() + i);
            } else if (i == 2) {
                imageRow3.setVisibility(LinearLayout.VISIBLE);
                try {
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        thumbnail3.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                imageNameField3.setText(FileUtils.randomName() + i);
            } else if (i == 3) {
                imageRow4.setVisibility(LinearLayout.VISIBLE);
                try {
                    if (imageUrls.get(i).toLowerCase().contains(".gif")) {
                        thumbnail4.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                                R.drawable.icon_gif));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                imageNameField4.setText(FileUtils.randomName() + i);
            }
        }

        // Only indices 0 to 2 get a video row; any further video links are ignored.
        for (int i = 0; i < videoUrls.size(); i++) {
            if (i == 0) {
                videoRow1.setVisibility(LinearLayout.VISIBLE);
                videoNameField1.setText(FileUtils.randomName() + i);
            } else if (i == 1) {
                videoRow2.setVisibility(LinearLayout.VISIBLE);
                videoNameField2.setText(FileUtils.randomName() + i);
            } else if (i == 2) {
                videoRow3.setVisibility(LinearLayout.VISIBLE);
                videoNameField3.setText(FileUtils.randomName() + i);
            }
        }

        // Playlist rows have no name field, because their output file name is picked when the
        // download starts. Links past the third are ignored.
        for (int i = 0; i < m3u8Urls.size(); i++) {
            if (i == 0) {
                m3u8Row1.setVisibility(LinearLayout.VISIBLE);
            } else if (i == 1) {
                m3u8Row2.setVisibility(LinearLayout.VISIBLE);
            } else if (i == 2) {
                m3u8Row3.setVisibility(LinearLayout.VISIBLE);
            }
        }

        // An empty description leaves the copy text and its button hidden.
        if (!description.isEmpty()) {
            copyText.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            copyText.setText(description);
        }

        // The Runnable captures the row's fixed index. It runs only after the storage permission
        // check succeeds, and then it calls startDownload with this row's name field and row
        // layout.
        imageButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(0), imageNameField1, imageRow1);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        imageButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(1), imageNameField2, imageRow2);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        imageButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(2), imageNameField3, imageRow3);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        imageButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(3), imageNameField4, imageRow4);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        // Opens ImageViewerActivity with the remote image URL under the extra "src". Any exception
        // from building or starting the intent is swallowed, so the tap simply does nothing.
        viewButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                            intent.putExtra("src", imageUrls.get(0));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        viewButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                            intent.putExtra("src", imageUrls.get(1));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        viewButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                            intent.putExtra("src", imageUrls.get(2));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        viewButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                            intent.putExtra("src", imageUrls.get(3));
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        // The video rows follow the same path as the image rows: a permission check, then
        // startDownload with this row's name field and layout.
        videoButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoUrls.get(0), videoNameField1, videoRow1);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        videoButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoUrls.get(1), videoNameField2, videoRow2);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        videoButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoUrls.get(2), videoNameField3, videoRow3);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        // Starts VideoPlayerActivity with the remote link under "videoUrl" and "streamed" set to
        // true. Nothing is saved to storage on this path.
        watchButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("videoUrl", videoUrls.get(0));
                        intent.putExtra("streamed", true);
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        watchButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("videoUrl", videoUrls.get(1));
                        intent.putExtra("streamed", true);
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        watchButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("videoUrl", videoUrls.get(2));
                        intent.putExtra("streamed", true);
                        getActivity().startActivity(intent);
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        // Swaps the start button for the progress row, picks a random .mp4 path in the download
        // folder and resets the bar to the range 0 to 100. It then runs a task for playlist index
        // 0 with the method "get", which doInBackground upper-cases. The task is kept in
        // downloadTask1 so the stop and cancel buttons can reach it.
        m3u8Button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        m3u8ButtonRow1.setVisibility(View.GONE);
                        progressRow1.setVisibility(View.VISIBLE);
                        m3u8Path1 = getDownloadFolder() + File.separator + FileUtils.randomName() + ".mp4";
                        progressBar1.setMax(100);
                        progressBar1.setProgress(0);
                        downloadTask1 = new StreamDownloadTask(progressRow1, finalRow1, m3u8Path1, progressBar1,
                                progressText1).execute(m3u8Urls.get(0), "get", "");
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        m3u8Button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        m3u8ButtonRow2.setVisibility(View.GONE);
                        progressRow2.setVisibility(View.VISIBLE);
                        m3u8Path2 = getDownloadFolder() + File.separator + FileUtils.randomName() + ".mp4";
                        progressBar2.setMax(100);
                        progressBar2.setProgress(0);
                        downloadTask2 = new StreamDownloadTask(progressRow2, finalRow2, m3u8Path2, progressBar2,
                                progressText2).execute(m3u8Urls.get(1), "get", "");
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        m3u8Button3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable onPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        m3u8ButtonRow3.setVisibility(View.GONE);
                        progressRow3.setVisibility(View.VISIBLE);
                        m3u8Path3 = getDownloadFolder() + File.separator + FileUtils.randomName() + ".mp4";
                        progressBar3.setMax(100);
                        progressBar3.setProgress(0);
                        downloadTask3 = new StreamDownloadTask(progressRow3, finalRow3, m3u8Path3, progressBar3,
                                progressText3).execute(m3u8Urls.get(2), "get", "");
                    }
                };

                permissionRequest = new PermissionHelper(
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, onPermissionGranted,
                        permissionRequestCode);
                permissionRequest.check(getActivity());
            }
        });

        // Cancels with interruption, clears the slot so a second tap does nothing, hides the whole
        // playlist row and deletes any partly written file. Because the task returns at its next
        // cancel check, it does not write to the file again after this.
        stopButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadTask1 != null) {
                    downloadTask1.cancel(true);
                    downloadTask1 = null;
                    m3u8Row1.setVisibility(View.GONE);
                    File file = new File(m3u8Path1);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });

        stopButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadTask2 != null) {
                    downloadTask2.cancel(true);
                    downloadTask2 = null;
                    m3u8Row2.setVisibility(View.GONE);
                    File file = new File(m3u8Path2);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });

        stopButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadTask3 != null) {
                    downloadTask3.cancel(true);
                    downloadTask3 = null;
                    m3u8Row3.setVisibility(View.GONE);
                    File file = new File(m3u8Path3);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });

        // The open, share and delete buttons sit in finalRow, which only becomes visible after the
        // task reports success, so m3u8Path1 is set by the time they can be tapped.
        openButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.openFile(m3u8Path1, getActivity());
            }
        });

        openButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.openFile(m3u8Path2, getActivity());
            }
        });

        openButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.openFile(m3u8Path3, getActivity());
            }
        });

        shareButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.shareFile(m3u8Path1, getActivity());
            }
        });

        shareButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.shareFile(m3u8Path2, getActivity());
            }
        });

        shareButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.shareFile(m3u8Path3, getActivity());
            }
        });

        // The row is hidden whenever the file existed, even if deleting it failed. The toast
        // appears only when the delete succeeded and the dialog is still visible.
        deleteButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean deleted = false;
                File file = new File(m3u8Path1);
                if (file.exists()) {
                    deleted = file.delete();
                    m3u8Row1.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        deleteButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean deleted = false;
                File file = new File(m3u8Path2);
                if (file.exists()) {
                    deleted = file.delete();
                    m3u8Row2.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        deleteButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean deleted = false;
                File file = new File(m3u8Path3);
                if (file.exists()) {
                    deleted = file.delete();
                    m3u8Row3.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Loaded after the listeners are attached but before any of them can run, since clicks
        // only arrive once the view is shown.
        preferences = getActivity().getSharedPreferences(
                getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);

        // Copies whatever the copy text view currently shows, which is the "desc" argument.
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.copyToClipboard(getActivity(), copyText.getText().toString());
                if (isVisible()) {
                    Toast.makeText(getActivity(), "Text Copied!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancels every playlist task that was started, then closes the dialog. Unlike the stop
        // buttons, it does not delete partly written files.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadTask1 != null) {
                    downloadTask1.cancel(true);
                }
                if (downloadTask2 != null) {
                    downloadTask2.cancel(true);
                }
                if (downloadTask3 != null) {
                    downloadTask3.cancel(true);
                }
                getDialog().dismiss();
            }
        });

        // Any exception from showing the interstitial is ignored so that the dialog view is still
        // returned.
        try {
            InterstitialHelper.tryShow(getActivity());
        }catch (Exception e){

        }
        return view;
    }

    /**
     * Only request code 123 is handled. Success is judged from the first grant result alone, which
     * matches the single storage permission each helper asks for, and the outcome goes to
     * whichever helper was created last.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionRequest.onGranted(getActivity());
                } else {
                    permissionRequest.onDenied(getActivity());
                }
                return;

            default:
        }
    }

    /**
     * The dialog window exists by the time onStart runs. Setting the layout here stretches the
     * dialog to full width while its height follows the content.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Downloads one playlist row. The constructor binds the task to that row's progress and final
     * layouts, its bar and text, and its output path. doInBackground runs on a worker thread,
     * while onProgressUpdate and onPostExecute update those views on the UI thread.
     */
    private class StreamDownloadTask extends AsyncTask<String, String, String> {
        LinearLayout progressRow;
        LinearLayout finalRow;
        String filePath;
        ProgressBar progressBar;
        TextView progressText;

        StreamDownloadTask(LinearLayout progressRow, LinearLayout finalRow, String filePath,
                           ProgressBar progressBar, TextView progressText) {
            this.progressRow = progressRow;
            this.finalRow = finalRow;
            this.filePath = filePath;
            this.progressBar = progressBar;
            this.progressText = progressText;
        }

        @Override
        protected String doInBackground(String... params) {
            // Allows every operation under StrictMode's thread policy for the worker thread this
            // task runs on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection urlConnection;
            String url;
            String result = "";

            try {
                url = params[0];
                // params[0] is the playlist URL and params[1] is the request method, upper-cased
                // before use.
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod(params[1].toUpperCase());
                // Both the connect and read timeouts are 1500 ms for the playlist request only.
                // The segment fetches below use URL.openStream, which does not take these
                // settings.
                urlConnection.setReadTimeout(1500);
                urlConnection.setConnectTimeout(1500);
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                urlConnection.setUseCaches(false);

                // Calling getResponseCode sends the request, so the status is known before any
                // redirect decision is made.
                int status = urlConnection.getResponseCode();

                // Only 301, 302 and 303 responses that reach this point are followed, and only
                // once. Any other non-200 status goes on to getInputStream below; if that throws,
                // result stays "" and the failure toast is shown.
                boolean redirect = false;
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }

                if (redirect) {
                    // The Location header is used exactly as sent. A relative value makes the URL
                    // constructor throw MalformedURLException, which is an IOException, so the
                    // task returns "" and the failure toast follows.
                    url = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(1500);
                    urlConnection.setConnectTimeout(1500);
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                    urlConnection.setUseCaches(false);
                }
            } catch (IOException e) {
                // Any I/O failure while connecting returns "", which onPostExecute reports as a
                // failed download.
                return "";
            }

            try {
                // The playlist body is read as text, one line at a time, with a newline kept after
                // each line so the parser still sees the line boundaries.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder("");
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();

                urlConnection.disconnect();

                // MediaUtils.parseUrls extracts the segment entries in the order they appear. A
                // playlist with no entries returns "" straight away, before any file is created.
                ArrayList<String> urls = MediaUtils.parseUrls(sb.toString());
                int urlCount = urls.size();

                if (urlCount <= 0) return "";
                for (int i = 0; i < urls.size(); i++) {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                    // returning "done" here does not show the success row.
                    if (isCancelled()) return "done";
                    try {

                        // Progress is posted before each segment is fetched, as (i+1) out of the
                        // total times 100, truncated. With 3 segments the values are 33, 66 and
                        // 100, so 100% appears as soon as the last segment begins.
                        publishProgress(String.valueOf((int)
                                (((double) (i + 1) / urls.size())
                                        * 100)));

                        // relative segment paths are resolved against this task's own playlist
                        // host and port
                        if (!urls.get(i).startsWith("http")) {
                            try {
                                // The base is built from params[0] and not from any redirect
                                // target, so after a redirect relative segments still resolve
                                // against the first host. If this fails, the path is left
                                // relative, and the URL constructor below throws, which ends the
                                // task with "".
                                urls.set(i, MediaUtils.buildBaseUrl(new URL(params[0]).getProtocol(), new URL(params[0]).getAuthority()) + urls.get(i));
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }

                        InputStream in = new BufferedInputStream(new URL(urls
                                .get(i)).openStream());

                        // Each segment is buffered whole in memory, so the file only ever receives
                        // complete segments.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        byte[] buf = new byte[1024];
                        int n;
                        while (-1 != (n = in.read(buf))) {
                            // A cancel during a segment stops reading early, and the bytes read so
                            // far are dropped, so the stop button's delete is not undone.
                            if (isCancelled()) break;
                            out.write(buf, 0, n);
                        }

                        out.close();
                        in.close();
                        if (isCancelled()) return "done";

                        byte[] response = out.toByteArray();

                        // The file is opened in append mode and reopened for each segment, so
                        // segments are joined in playlist order. Uri.parse(...).getPath() gives
                        // back the same absolute path that was stored.
                        FileOutputStream fos = new FileOutputStream(new File(Uri
                                .parse(filePath).getPath()), true);
                        fos.write(response);
                        fos.close();
                    } catch (IOException e) {
                        // A segment that cannot be fetched or written fails the whole download.
                        e.printStackTrace();
                        return "";
                    } catch (Exception e) {
                        // Runtime failures during a segment also end the task with "", and any
                        // earlier segments stay in the file.
                        e.getStackTrace();
                        return "";
                    }
                }
                // The task reaches "done" only after every segment has been written.
                result = "done";
            } catch (Exception e) {
                // A failure while reading the playlist leaves result as "", so the failure toast
                // is shown.
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is always the integer string built in doInBackground, so parsing it here
            // cannot fail.
            progressBar.setProgress(Integer.valueOf(values[0]));
            progressText.setText("Downloading ... " + values[0] + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On "done", the progress row is swapped for the open, share and delete row and the
            // file is passed to FileUtils.registerDownloadedFile. Any other result only shows the
            // failure toast and leaves the progress row in place.
            if (result.equals("done")) {
                progressRow.setVisibility(View.GONE);
                finalRow.setVisibility(View.VISIBLE);
                FileUtils.registerDownloadedFile(new File(filePath), getActivity());
                if (isVisible()) {
                    Toast.makeText(getActivity(), "Downloaded Successful.",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (isVisible()) {
                    Toast.makeText(getActivity(), "failed download.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
