/*
 * Runs an in-app browser for the mobile Facebook site in a WebView, watches page loads, resource
 * loads and navigations for video links, and offers each link in a dialog that can download it or
 * stream it. onCreate turns the byte-array fields into strings through SignatureHelper, uses them
 * to rewrite the WebView user agent, turns on cookies and attaches BrowserWebViewClient and
 * CustomChromeClient. Page script can also reach processVideo through the "FBDownloader"
 * JavaScript bridge. Found URLs go through handleVideoUrl to a dialog whose buttons queue a
 * DownloadManager request, falling back to DownloadTask, or open VideoPlayerActivity.
 * CustomChromeClient also handles fullscreen video and file-upload choosers, whose results come
 * back through onActivityResult under request code 1; currentUrl, pendingVideoUrl, downloadDialog
 * and the upload callbacks are shared across these paths.
 */
package com.lambda.downloader.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.reporting.errors.ErrorLogger;
import com.lambda.AdManagerProvider;
import com.lambda.CrossPromotion;
import com.lambda.InterstitialHelper;
import com.lambda.downloader.dialogs.DownloadTask;
import com.lambda.downloader.dialogs.SignatureHelper;
import com.lambda_apps.insta_fb_vid_dlder.R;
import com.thefinestartist.finestwebview.FinestWebView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FacebookBrowser extends AppCompatActivity {
    /**
     * Fallback for currentUrl whenever a saved URL is null or empty, and the page loaded by Home
     * and by logout.
     */
    private final String homeUrl = "https://m.facebook.com";
    /**
     * Action of the broadcast sent only after DownloadManager accepts a request, so listeners hear
     * nothing when the DownloadTask fallback is used.
     */
    private final String downloadAction = "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED";

    /**
     * Passed through SignatureHelper in onCreate to produce injectedScript, which the WebView
     * loads after every finished page and on some resource loads.
     */
    private final byte[] encryptedScript = new byte[0];

    private final byte[] encryptedUserAgent = new byte[0];

    /**
     * Becomes videoUrlMarker, the substring that sends a navigation to the video dialog instead of
     * loading it.
     */
    private final byte[] encryptedVideoMarker = new byte[0];

    /**
     * The mobile and desktop tokens drive the user-agent rewrite in onCreate: the first is
     * searched for, the second replaces it.
     */
    private final byte[] encryptedMobileToken = new byte[0];

    private final byte[] encryptedDesktopToken = 
            new byte[0];

    /**
     * Platform token, its replacement and its end token give a second, optional user-agent edit
     * applied after the mobile/desktop swap.
     */
    private final byte[] encryptedPlatformToken = new byte[0];

    private final byte[] encryptedPlatformReplacement = new byte[0];

    private final byte[] encryptedPlatformEnd = new byte[0];

    /**
     * All of these strings are filled in onCreate before any WebView setup reads them; they are
     * not reset afterwards.
     */
    private String mobileAgentToken;
    private String desktopAgentToken;
    private String defaultUserAgent;
    private String platformToken;
    private String platformReplacement;
    private String platformEndToken;
    /**
     * Null until onCreate derives them; navigation checks call contains on videoUrlMarker, so a
     * null marker makes those checks throw into their catch blocks.
     */
    private String injectedScript = null;
    private String videoUrlMarker = null;

    /**
     * Keeps at most one error dialog on screen: set when one opens, cleared by the dismiss
     * listener in BrowserWebViewClient.
     */
    private boolean errorDialogShown = false;
    private WebView webView;

    private ProgressBar progressBar;
    /**
     * Its listener reloads the page and stops the spinner after a fixed delay.
     */
    SwipeRefreshLayout refreshLayout;
    /**
     * Starts at homeUrl and is replaced from saved state, from navigations the browser keeps and
     * from failing URLs; onCreate loads whatever it holds.
     */
    private String currentUrl = homeUrl;

    /**
     * Upload callback read by the API 19 and below branch of onActivityResult; it is answered once
     * and then set to null.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Pending callback from onShowFileChooser; answered once in onActivityResult and then cleared,
     * or answered with null if another chooser opens first.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" path of the photo the camera is asked to write; used as the upload result when the
     * camera returns no data intent.
     */
    private String cameraImagePath;
    private Uri cameraImageUri = null;
    /**
     * The video dialog currently built, if any; while it is showing, the WebView touch listener
     * swallows every touch.
     */
    private AlertDialog downloadDialog = null;
    /**
     * URL the dialog buttons act on; it is set after the dialog is built and read only when a
     * button is clicked.
     */
    private String pendingVideoUrl = null;
    private LinearLayout contentLayout;
    private CrossPromotion adManager;
    private FrameLayout fullscreenContainer;

    /**
     * Centered wrap-content parameters used when a fullscreen video view is added to
     * fullscreenContainer.
     */
    private final FrameLayout.LayoutParams centerLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);
        // InterstitialHelper decides whether an interstitial actually appears; the same call is
        // made on leaving through the toolbar.
        InterstitialHelper.tryShow(this);
        Toolbar topToolbar = (Toolbar) findViewById(R.id.toolbar);

        topToolbar.setTitle(getString(R.string.browser_string));
        setSupportActionBar(topToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);


        /***
         * checking for first time activity run
         */
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // A stored value of 0 means the browser has never opened, so help is shown once and the
        // counter is raised to 1 to keep it from showing again.
        int start = prefs.getInt("my_first_time2", 0);
        if (start == 0) {
            Intent webHelp = new Intent(FacebookBrowser.this, FacebookHelpActivity.class);
            startActivity(webHelp);

            //Increase the start limit to stop this method from running again
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("my_first_time2", ++start).apply();

        }

        AppBrain.init(this);

        // Restores the URL saved by onSaveInstanceState; a null or empty value, or any failure
        // reading it, falls back to homeUrl, so a rotated screen reopens the page it was on.
        if (savedInstanceState != null) {
            try {
                currentUrl = savedInstanceState.getString("url");
                if (currentUrl == null || "".equals(currentUrl))
                    currentUrl = homeUrl;
            } catch (Exception ex) {
                currentUrl = homeUrl;
            }
        }

        // both fields are still null on a fresh instance
        if (injectedScript != null || videoUrlMarker != null) {
            injectedScript = null;
            injectedScript.equals("");
            try {
                throw (new Exception("Not encrypted"));
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorLogger.logException(ex);
                injectedScript = "";
                videoUrlMarker = "";
                defaultUserAgent = "";
                currentUrl = "";
            }
        }

        // The signature hash is the key for every byte array below; each array is turned into a
        // String and passed with it to applyXorKey or xorWithKey.
        String salt = SignatureHelper.getSignatureHash(getApplicationContext());
        injectedScript = SignatureHelper.applyXorKey(new String(encryptedScript), salt);
        videoUrlMarker = SignatureHelper.applyXorKey(new String(encryptedVideoMarker), salt);
        mobileAgentToken = SignatureHelper.xorWithKey(new String(encryptedMobileToken), salt);
        desktopAgentToken = SignatureHelper.applyXorKey(new String(encryptedDesktopToken), salt);
        defaultUserAgent = SignatureHelper.xorWithKey(new String(encryptedUserAgent), salt);
        platformToken = SignatureHelper.applyXorKey(new String(encryptedPlatformToken), salt);
        platformReplacement = SignatureHelper.xorWithKey(new String(encryptedPlatformReplacement), salt);
        platformEndToken = SignatureHelper.applyXorKey(new String(encryptedPlatformEnd), salt);


        View progressView = findViewById(R.id.progressBar);
        // Keeps the progress bar drawn above the other views of the layout.
        progressView.bringToFront();

        contentLayout = (LinearLayout) findViewById(R.id.linearlayout);
        fullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes processVideo, the only @JavascriptInterface method here, to page script as
        // FBDownloader.processVideo; it needs JavaScript enabled on the line above.
        webView.addJavascriptInterface(this, "FBDownloader");
        adManager = AdManagerProvider.getInstance(getApplicationContext());
        try {
            // A failure to set render priority is logged and setup carries on.
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // Wide viewport together with overview mode lets the page lay out at its own width and
        // then zoom out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // The WebView's own user agent is rewritten: the text from mobileAgentToken up to the next
        // semicolon is replaced by desktopAgentToken, so with tokens M and D, "A M 5; B" becomes
        // "A D; B".
        String ua = webView.getSettings().getUserAgentString();
        try {
            int index = ua.indexOf(mobileAgentToken);
            // No mobile token, no semicolon after it, or a result that still lacks
            // desktopAgentToken all replace the whole string with defaultUserAgent.
            if (index == -1)
                ua = defaultUserAgent;
            else {
                int semicolIndex = ua.indexOf(";", index);
                if (semicolIndex == -1)
                    ua = defaultUserAgent;
                else
                    ua = ua.substring(0, index)
                            + desktopAgentToken + ua.substring(semicolIndex);
            }
            if (!ua.contains(desktopAgentToken))
                ua = defaultUserAgent;
            // Second edit: from platformToken up to the next space becomes platformReplacement,
            // only when that space comes no later than the first platformEndToken; a missing end
            // token gives -1, so the edit is skipped.
            index = ua.indexOf(platformToken);
            if (index != -1) {
                int spaceIndex = ua.indexOf(" ", index);
                if (spaceIndex != -1 && spaceIndex <= ua.indexOf(platformEndToken))
                    ua = ua.substring(0, index) + platformReplacement
                            + ua.substring(spaceIndex);
            }

            // Reached only if nothing above threw; on an exception the WebView keeps its own user
            // agent and the error is logged.
            webView.getSettings().setUserAgentString(ua);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        try {
            // CookieSyncManager is created and started for older platforms; third-party cookies
            // can only be enabled from API 21, which takes the WebView as an argument.
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieSyncManager.getInstance().startSync();
            if (Build.VERSION.SDK_INT >= 21)
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        webView.setWebViewClient(new BrowserWebViewClient());
        webView.bringToFront();

        // Returning true consumes the touch, so the page does not react while the video dialog is
        // showing.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return downloadDialog != null && downloadDialog.isShowing();
            }
        });

        webView.setWebChromeClient(new CustomChromeClient());

        // Loads homeUrl on a fresh start, or the URL restored from saved state.
        webView.loadUrl(currentUrl);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearlayout);
        linearLayout.bringToFront();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.bringToFront();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
                // The spinner is stopped after a fixed 2000 ms, whether or not the reload has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the URL under "url", the key onCreate and onRestoreInstanceState read back, along
        // with the WebView's history.
        outState.putString("url", webView.getUrl());
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores history into the WebView built in onCreate; currentUrl is updated but not
        // loaded here.
        webView.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                currentUrl = savedInstanceState.getString("url");
                if (currentUrl == null || "".equals(currentUrl))
                    currentUrl = homeUrl;
            } catch (Exception ex) {
                currentUrl = homeUrl;
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        webView.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                currentUrl = savedInstanceState.getString("url");
                if (currentUrl == null || "".equals(currentUrl))
                    currentUrl = homeUrl;
            } catch (Exception ex) {
                currentUrl = homeUrl;
            }
        }
    }

    /**
     * Entry point for page script; the URL it passes is used as given, so no extraction step runs.
     */
    @JavascriptInterface
    public void processVideo(String videoUrl) {
        handleVideoUrl(videoUrl, false);
    }

    /***
     * switches the selected url in to the download dialog
     */
    public void handleVideoUrl(String videoUrl, boolean encryptedUrl) {
        InterstitialHelper.countAction();

        try {

            if (encryptedUrl) {
                videoUrl = extractVideoUrl(videoUrl);
            }
            videoUrl = videoUrl.trim();
            if (isCopyrightedUrl(videoUrl)) {
                Toast.makeText(this, "NOT allowed to download " +
                        "copyrighted material", Toast.LENGTH_SHORT).show();
                return;
            }

            // A repeat of the URL already on screen is ignored; a different URL dismisses the old
            // dialog, so only one is ever showing.
            if (downloadDialog != null && downloadDialog.isShowing()) {
                if (videoUrl.equals(pendingVideoUrl))
                    return;
                else
                    downloadDialog.dismiss();
            }

            //initialize and show dialog
            createDownloadDialog();
            // Set after the dialog is built but before it shows, so each button reads the URL of
            // this request.
            pendingVideoUrl = videoUrl;

            downloadDialog.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Builds the video dialog without showing it; its three buttons download, stream or cancel,
     * and all of them read pendingVideoUrl.
     */
    private void createDownloadDialog() {

        downloadDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.what_you_would_like_to_do));
        builder.setPositiveButton(getString(R.string.confirm_download), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean success = false;
                // The name comes from the click time, e.g. 1234567.mp4, and is shared by both
                // download paths.
                String fileName = System.currentTimeMillis() + ".mp4";

                try {
                    DownloadManager dMgr = (DownloadManager) getApplicationContext()
                            .getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Request dlReq = new DownloadManager.Request(Uri.parse(pendingVideoUrl));
                    dlReq.setMimeType("video/mp4");
                    // The file goes into a folder named after the package at the root of external
                    // storage.
                    dlReq.setDestinationUri(Uri
                            .parse("file://" + Environment.getExternalStorageDirectory() + File.separator + getPackageName()
                                    + File.separator + fileName));
                    dlReq.allowScanningByMediaScanner();
                    dlReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // Any exception while building or enqueuing the request leaves success false,
                    // so DownloadTask retries the same URL under the same file name.
                    dMgr.enqueue(dlReq);

                    success = true;
                    Intent downloadStart = new Intent(downloadAction);
                    sendBroadcast(downloadStart);
                } catch (Exception ex) {
                    success = false;
                }
                if (!success) {
                    new DownloadTask(getApplicationContext(), pendingVideoUrl, fileName).execute();
                }

                // The toast and the ad follow either download path.
                Toast.makeText(getApplicationContext(), getString(R.string.download_started), Toast.LENGTH_SHORT)
                        .show();
                adManager.show(FacebookBrowser.this);
            }
        });
        builder.setNegativeButton(getString(R.string.watch), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent videoPlayer = new Intent(FacebookBrowser.this, VideoPlayerActivity.class);
                // The "streamed" flag tells VideoPlayerActivity the URL is a remote stream rather
                // than a saved file.
                videoPlayer.putExtra("videoUrl", pendingVideoUrl);
                videoPlayer.putExtra("streamed", true);
                startActivity(videoPlayer);


            }
        });
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                adManager.show(FacebookBrowser.this);
            }
        });

        builder.setCancelable(true);
        downloadDialog = builder.create();
    }

    /**
     * Rebuilds a direct video URL from a navigation URL: it undoes some escaping, turning %26 into
     * & and %25 into %, and drops "?src=" and "&source=". It then keeps the text starting six
     * characters past one marker and ending before another; any exception, such as substring
     * getting an index out of range, is logged and null is returned.
     */
    private String extractVideoUrl(String urlString) {
        String videoUrl = null;

        try {

            String decodedUrl = urlString
                    .replace("", ":")
                    .replace("", "/")
                    .replace("%26", "&")
                    .replace("", "?")
                    .replace("", "=")
                    .replace("?src=", "")
                    .replace("%25", "%");
            int videoTokenIndex = decodedUrl.indexOf("");
            int videoPrefixLen = 6;
            int start = videoTokenIndex + videoPrefixLen;
            decodedUrl = decodedUrl.substring(start, decodedUrl.length());
            decodedUrl = decodedUrl.replace("&source=", "");
            int pos = decodedUrl.indexOf("");
            videoUrl = decodedUrl.substring(0, pos);
        } catch (Exception ex) {
            videoUrl = null;
            ErrorLogger.logException(ex);
        }
        return videoUrl;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Leaving through the toolbar close icon may show an interstitial before the activity
        // finishes.
        if (item.getItemId() == android.R.id.home) {
            InterstitialHelper.tryShow(this);
            finish();
        }
        if (item.getItemId() == R.id.action_refresh) {
            reloadPage();
        }
        if (item.getItemId() == R.id.action_home) {
            loadHomePage();
        }
        if (item.getItemId() == R.id.action_help) {
            Intent help = new Intent(FacebookBrowser.this, FacebookHelpActivity.class);
            startActivity(help);
        }
        if (item.getItemId() == R.id.action_go_to_download_progress) {
            Intent downloadProgress = new Intent(FacebookBrowser.this, DownloadsProgressActivity.class);
            startActivity(downloadProgress);
        }
        // Logout clears all cookies and the cache, then reloads homeUrl so the site opens signed
        // out.
        if (item.getItemId() == R.id.action_logout) {
            if (Build.VERSION.SDK_INT >= 21) {
                // From API 21 cookie removal is asynchronous, so the cache clear and reload wait
                // for its callback; older platforms remove cookies at once.
                CookieManager.getInstance().removeAllCookies(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object o) {
                        onCookiesRemoved((Boolean) o);
                    }

                    public void onCookiesRemoved(Boolean value) {
                        webView.clearCache(true);
                        webView.loadUrl(homeUrl);
                    }
                });
            } else {
                CookieManager.getInstance().removeAllCookie();
                webView.clearCache(true);
                webView.loadUrl(homeUrl);
            }
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress bar, blanks the current view and reloads; the bar is hidden again in
     * onPageFinished.
     */
    private void reloadPage() {
        if (webView != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            try {
                // A failure to clear the view is logged and the reload still happens.
                webView.clearView();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            webView.reload();
        }
    }

    /**
     * Same steps as reloadPage, but loads homeUrl instead of the current page.
     */
    private void loadHomePage() {
        if (webView != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            try {
                webView.clearView();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            webView.loadUrl(homeUrl);
        }
    }

    /**
     * Dismisses any video dialog first; returns true only when the WebView had history to go back
     * to, which keeps onBackPressed from closing the activity.
     */
    public boolean goBackInWebView() {
        if (downloadDialog != null)
            downloadDialog.dismiss();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
            return false;
    }

    /**
     * Keeps navigation inside the WebView, injects the script, picks up video resources and
     * reports main-page load errors.
     */
    private class BrowserWebViewClient extends WebViewClient {

        // Once an error dialog goes, a later error shows one again.
        private final DialogInterface.OnDismissListener errorDialogClosed = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorDialogShown = false;
            }
        };

        @Override
        public void onPageFinished(WebView view, String url) {
            // Loads injectedScript after every finished page, then hides the progress bar and
            // shows the WebView.
            webView.loadUrl(injectedScript);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            URL aUrl = null;
            try {
                // A malformed URL leaves aUrl null, which skips the path check while the substring
                // check below still runs.
                aUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A resource whose path ends with one of the video suffixes goes to the same handler
            // as page script, so it opens the video dialog.
            if (aUrl != null && (aUrl.getPath().endsWith("")
                    || aUrl.getPath().endsWith(""))) {
                processVideo(url);
            }
            // Image and some other resource loads inject the script again, so content that loads
            // after the page has finished is covered as well.
            if (url.contains(".jpg") || url.contains("")) {
                webView.loadUrl(injectedScript);
            }

            super.onLoadResource(view, url);
        }

        @TargetApi(21)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or script leaves the page itself shown; only the page's own load
            // gets the dialog.
            if (!request.isForMainFrame()) return;
            // The failing URL is captured before the hop to the UI thread, where the dialog is
            // built.
            final String failedUrl = request.getUrl().toString();

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // currentUrl is set even when a dialog is already open, so saved state
                            // points at the page that failed.
                            currentUrl = failedUrl;
                            if (!errorDialogShown) {
                                errorDialogShown = true;

                                AlertDialog alertDialog = new AlertDialog.Builder(FacebookBrowser.this).create();
                                alertDialog.setTitle(getString(R.string.error_occurred));
                                alertDialog.setMessage(getString(R.string.error_desc));
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                        getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // OK retries the URL that failed.
                                                view.loadUrl(failedUrl);
                                            }
                                        });
                                // Clears errorDialogShown when the dialog goes, however it is
                                // closed.
                                alertDialog.setOnDismissListener(errorDialogClosed);
                                alertDialog.show();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            } catch (Exception ex) {
            }
        }

        /**
         * Overload used by older platforms; it has no main-frame filter, and errorDialogShown
         * still limits the screen to one dialog.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            currentUrl = failingUrl;
                            if (!errorDialogShown) {
                                errorDialogShown = true;
                                AlertDialog alertDialog = new AlertDialog.Builder(FacebookBrowser.this).create();
                                alertDialog.setTitle(getString(R.string.error_occurred));
                                alertDialog.setMessage(getString(R.string.error_desc));
                                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                        getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                view.loadUrl(failingUrl);
                                            }
                                        });
                                alertDialog.setOnDismissListener(errorDialogClosed);
                                alertDialog.show();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            } catch (Exception ex) {
            }
        }

        /**
         * Decides every navigation itself and always returns true, so the WebView never loads a
         * link on its own. Marker URLs open the video dialog; facebook.com/ and the other listed
         * hosts load in place and become currentUrl; anything else goes to an outside app.
         */
        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String loadingURL = request.getUrl().toString();
            try {
                // handleVideoUrl is posted to the UI thread because it builds and shows a dialog;
                // it is called with true so the URL is extracted first.
                if (loadingURL.contains(videoUrlMarker)) {
                    final String targetUrl = loadingURL;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            handleVideoUrl(targetUrl, true);
                        }
                    });
                } else if (loadingURL.contains("facebook.com/")
                        || loadingURL.contains("")
                        || loadingURL.contains("")) {

                    currentUrl = loadingURL;
                    view.loadUrl(loadingURL);
                } else {//open external application
                    if (!loadingURL.startsWith("http://") && !loadingURL.startsWith("https://")) {
                        loadingURL = "" + loadingURL;
                    }
                    try {
                        // ACTION_VIEW hands the link to another app; if none can take it,
                        // FinestWebView shows it inside this app.
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(loadingURL));
                        startActivity(launchBrowser);
                    } catch (Exception ex) {
                        InterstitialHelper.tryShow(FacebookBrowser.this);
                        new FinestWebView.Builder(FacebookBrowser.this)
                                .a(true)
                                .b(true)
                                .show(loadingURL);
                    }
                    // After handing the link off, the WebView steps back one entry in its history.
                    view.goBack();
                }

            } catch (Exception ex) {
                // Any exception, including a null marker, is logged and the navigation is still
                // swallowed by the return below.
                ErrorLogger.logException(ex);
            }

            return true;
        }

        /**
         * String overload for platforms before API 21; it follows the same three branches and also
         * always returns true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String loadingURL) {

            try {
                if (loadingURL.contains(videoUrlMarker)) {
                    final String targetUrl = loadingURL;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            handleVideoUrl(targetUrl, true);
                        }
                    });
                } else if (loadingURL.contains("facebook.com/")
                        || loadingURL.contains("")
                        || loadingURL.contains("")) {

                    currentUrl = loadingURL;
                    view.loadUrl(loadingURL);
                } else {//open external application
                    if (!loadingURL.startsWith("http://") && !loadingURL.startsWith("https://")) {
                        loadingURL = "" + loadingURL;
                    }
                    try {
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(loadingURL));
                        startActivity(launchBrowser);
                    } catch (Exception ex) {
                        InterstitialHelper.tryShow(FacebookBrowser.this);
                        new FinestWebView.Builder(FacebookBrowser.this)
                                .a(true)
                                .b(true)
                                .show(loadingURL);
                    }
                    view.goBack();
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return true;


        }


    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when none is left.
        if (!goBackInWebView()) {
            super.onBackPressed();
        }

    }

    /**
     * Creates an empty .jpg in the public Pictures folder for the camera to write into;
     * createTempFile adds a unique part to the name, so repeated calls do not collide, and an
     * IOException is passed to the caller.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent intent) {
        // From API 21 the result goes to filePathCallback; the callback is answered exactly once,
        // with null when cancelled, and then cleared so the next chooser can register.
        if (Build.VERSION.SDK_INT >= 21) {
            Uri[] results = null;
            if (requestCode == 1 && filePathCallback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // A camera capture returns no data intent, because the photo was written to
                    // the EXTRA_OUTPUT file, so the saved camera path is used; a gallery pick
                    // returns its URI in the intent.
                    if (null == intent) {
                        if (cameraImagePath != null) {
                            results = new Uri[]{Uri.parse(cameraImagePath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (Build.VERSION.SDK_INT <= 19) {
            // API 19 and below use the single-Uri callback: the camera URI when there is no
            // intent, otherwise the intent's data.
            if (requestCode == 1 && fileUploadCallback != null) {

                if (requestCode == 1 && fileUploadCallback != null) {
                    Uri fuResult = null;
                    try {
                        if (resultCode != Activity.RESULT_OK) {
                            fuResult = null;
                        } else {
                            if (intent == null) {
                                fuResult = cameraImageUri;
                            } else {
                                fuResult = intent.getData();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),
                                "activity :" + e,
                                Toast.LENGTH_LONG).show();
                    }

                    // Called even when building the result failed, so the page's upload request is
                    // never left waiting.
                    fileUploadCallback.onReceiveValue(fuResult);
                    fileUploadCallback = null;
                }

            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private boolean isCopyrightedUrl(String url) {
        return url != null
                && (url.contains("google.com/") || url.contains("youtube.com/"));
    }

    /**
     * Handles fullscreen video and file uploads for the WebView.
     */
    public class CustomChromeClient extends WebChromeClient {

        /**
         * Non-null exactly while a fullscreen view is shown.
         */
        private View customView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one fullscreen view at a time; a second request is ended at once through its
            // callback.
            if (customView != null) {
                // Already an view displayed
                callback.onCustomViewHidden();
            } else {
                // The video view replaces the page: it is added centered, the content layout is
                // hidden and the container is brought to the front.
                fullscreenContainer.addView(view, centerLayoutParams);
                customView = view;

                contentLayout.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.bringToFront();
            }

        }

        @Override
        public void onHideCustomView() {
            // Leaving fullscreen brings the page back and lets a later fullscreen request in.
            if (customView == null) return;
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // An earlier request that was never answered is closed with null before the new
            // callback is stored.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = valueCallback;

            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only when some app can take pictures and the photo file
            // could be created; otherwise pictureIntent becomes null and only the gallery is
            // offered.
            if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                //Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    pictureIntent.putExtra("PhotoPath", cameraImagePath);
                } catch (IOException ex) {
                    // Error occurred photo file for the camera
                    Log.e("MainActivity",
                            "Unable to create Image File", ex);
                }

// Continue if File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix lets onActivityResult turn this path straight into a Uri.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    pictureIntent = null;
                }

            }
            // The gallery picker, limited to openable images, is the chooser's main intent; the
            // camera intent, if any, is added as an extra choice.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (pictureIntent != null) {
                intentArray = new Intent[]{pictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 1 is the code onActivityResult checks before answering the upload
            // callback.
            startActivityForResult(chooserIntent, 1);

            // Returning true tells the WebView the chooser has been started and its callback will
            // be answered later.
            return true;


        }

    }


}
