/*
 * Takes a post link that is typed in, pasted from the clipboard or passed in a "sharedurl" extra,
 * fetches that page on a background thread and offers the media links found in it in a
 * DownloadDialog. Each entry point stores the link in url, shows the progress dialog and calls
 * startFetch, which clears the previous results, pulls the first http(s) link out of url and runs
 * FetchPageTask. The task reads the page and fills videoUrls, imageUrls, m3u8Urls and caption from
 * regex matches. It then calls showResults at once, or, while the screen is stopped, sets
 * resultPending so that onResume calls it later. showResults filters the lists and passes them to
 * the dialog as arguments.
 */
package com.lambda.downloader.activities;

import util.FileUtils;
import util.MediaUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lambda.InterstitialHelper;
import com.lambda.downloader.dialogs.DownloadDialog;
import com.lambda_apps.insta_fb_vid_dlder.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen that takes a post link from the field, the clipboard or a shared intent, fetches that
 * page, and passes the og:video / og:image links and .m3u8 playlists it finds to DownloadDialog.
 */
public class InstagramBrowser extends BaseDownloadActivity {

    /**
     * Holds the SystemClock.elapsedRealtime value of the last accepted button tap. Both buttons
     * share it, so a tap on either one within 2000 ms of the last accepted tap is ignored. The
     * editor action does not check it.
     */
    private long lastClickTime = 0;

    EditText urlInput;
    Button downloadButton;
    Button showButton;
    TextView exampleText;
    ProgressDialog progressDialog;
    /**
     * Raw body of the last fetch, or an empty string when the fetch failed.
     */
    String pageHtml = "";
    String caption = "";
    String url = "";
    /**
     * Filled by handlePageLoaded, replaced by filtered copies in showResults, and cleared by
     * startFetch before each new fetch.
     */
    ArrayList<String> videoUrls = new ArrayList<>();
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<String> m3u8Urls = new ArrayList<>();

    /**
     * Static, so every instance shares it. handlePageLoaded adds one to it for each result it
     * shows, but only when it is not 5, e.g. 3 becomes 4. At 5 it is left as is.
     */
    static int retryCount = 5;

    //for when activity is stopped and then opened again by user (onResume)
    boolean isStarted = false;
    /**
     * Each instance keeps its own flags, so a fetch started by a screen that is since recreated
     * does not show on it. A page that finishes loading while this screen is stopped waits here
     * until onResume shows it.
     */
    boolean resultPending = false;

    /**
     * Sets up the views and listeners and opens the help slides on the first visit. A fetch starts
     * at once when the screen is launched with a "sharedurl" extra, or through a simulated
     * download-button tap when it has a "chathead" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);
        InterstitialHelper.tryShow(this);
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // The count is kept under "my_first_time1". A value of 0 means the help screen has never
        // been opened from here; it is raised to 1 after the launch, so later visits skip the
        // help.
        int counter = prefs.getInt("my_first_time1", 0);

        //if the activity has never started before...
        if (counter == 0) {
            //launch InstagramHelpActivity immediately only when the user opens this screen for the first time
            Intent helpIntent = new Intent(InstagramBrowser.this, InstagramHelpActivity.class);
            startActivity(helpIntent);
            //record the fact that this screen has been started at least once
            prefs.edit().putInt("my_first_time1", ++counter).apply();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.browser_string));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        getSupportActionBar().setSubtitle(getResources().getString(R.string.mn_instaapi));
        exampleText = (TextView) findViewById(R.id.example);

        // Html.fromHtml(String, int) exists from API 24 (N) on; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            exampleText.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            exampleText.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX"));
        }
        urlInput = (EditText) this.findViewById(R.id.webobo);
        downloadButton = (Button) this.findViewById(R.id.btndl);
        showButton = (Button) this.findViewById(R.id.btnshow);

        // One dialog is reused for every fetch. Because it cannot be cancelled, it stays up until
        // startFetch (no link found) or showResults dismisses it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setCancelable(false);

        //set editor to enter button

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Runs on any editor action, including the keyboard's enter key, and ignores an empty
            // field. Returning false leaves the default handling of the action in place.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!v.getText().toString().isEmpty()) {
                    url = MediaUtils.cleanUrl(v.getText().toString());
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startFetch();
                }
                return false;
            }
        });


        //buttons
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interstitial attempt comes before the tap throttle, so it also runs for taps
                // that are then ignored.
                InterstitialHelper.tryShow(InstagramBrowser.this);
                //prevent spam clicks.. leave it 2 seconds!
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000) {
                    // too fast!
                } else {
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Replaces whatever was typed with the cleaned clipboard text, then fetches
                    // from it.
                    urlInput.setText(MediaUtils.cleanUrl(FileUtils.getClipboardText(InstagramBrowser.this)));
                    url = urlInput.getText().toString();
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startFetch();
                }
            }
        });

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000) {
                    // too fast!
                } else {
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Uses the text already in the field, unlike the download button, which reads
                    // the clipboard.
                    url = MediaUtils.cleanUrl(urlInput.getText().toString());
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startFetch();
                }

            }
        });

        // The extra is removed after use so that onResume, which checks the same extra right after
        // onCreate, does not fetch the link a second time.
        if (getIntent().hasExtra("sharedurl")) {
            urlInput.setText(MediaUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
            url = urlInput.getText().toString();
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            startFetch();
            getIntent().removeExtra("sharedurl");
        }
        // Goes through the download button's path, so the link comes from the clipboard and the
        // 2000 ms throttle applies.
        if (getIntent().hasExtra("chathead")) {
            downloadButton.performClick();
        }
    }

    /**
     * Expects url to be set and the progress dialog to be showing. This method dismisses the
     * dialog itself only when no link is found; otherwise showResults dismisses it after the page
     * loads.
     */
    void startFetch() {
        //cleaning
        videoUrls.clear();
        imageUrls.clear();
        m3u8Urls.clear();
        caption = "";
        //Hide the keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        //prepare the url
        String foundUrl = FileUtils.findFirst(url, "(http(s)?:\\/\\/[^\\s\"']+)");

        //render
        if (foundUrl.isEmpty()) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        } else {
            url = foundUrl;
            // The arguments are url, method and body. The body is empty because fetchPage reads
            // the third value only for "post".
            new FetchPageTask().execute(url, "get", "");
        }
    }

    /**
     * Runs on the main thread after a page is parsed. It drops null and empty entries and keeps
     * only those that start with "http" in any letter case. It then opens DownloadDialog with the
     * three lists and the caption, or shows a toast when all three lists are empty.
     */
    void showResults() {
        imageUrls.removeAll(Arrays.asList(null, ""));
        videoUrls.removeAll(Arrays.asList(null, ""));
        m3u8Urls.removeAll(Arrays.asList(null, ""));
        ArrayList<String> validImageUrls;
        // Only image links pass through FileUtils.normalizeUrl; video and stream links are kept
        // exactly as found.
        if (imageUrls.size() > 0) {
            validImageUrls = new ArrayList<>();
            for (int i = 0; i < imageUrls.size(); i++) {
                if (imageUrls.get(i).toLowerCase().startsWith("http")) {
                    validImageUrls.add(FileUtils.normalizeUrl(imageUrls.get(i)));
                }
            }
            // The fields are replaced by the new lists rather than filtered in place, so the
            // Bundle below receives the filtered objects.
            imageUrls = validImageUrls;
        }
        ArrayList<String> validVideoUrls;
        validVideoUrls = new ArrayList<>();
        for (int i = 0; i < videoUrls.size(); i++) {
            if (videoUrls.get(i).toLowerCase().startsWith("http")) {
                validVideoUrls.add(videoUrls.get(i));
            }
        }
        videoUrls = validVideoUrls;

        ArrayList<String> validM3u8Urls;
        validM3u8Urls = new ArrayList<>();
        for (int i = 0; i < m3u8Urls.size(); i++) {
            if (m3u8Urls.get(i).toLowerCase().startsWith("http")) {
                validM3u8Urls.add(m3u8Urls.get(i));
            }
        }
        m3u8Urls = validM3u8Urls;


        // The dialog is dismissed before either outcome, so it closes whether or not anything was
        // found.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (videoUrls.size() > 0 || imageUrls.size() > 0 || m3u8Urls.size() > 0) {
            //go on!
            FragmentManager fm = getSupportFragmentManager();
            DownloadDialog downloadDialog = new DownloadDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("imagelist", imageUrls);
            bundle.putStringArrayList("videolist", videoUrls);
            bundle.putStringArrayList("m3u8list", m3u8Urls);
            // Cuts the caption to its first 200 characters; a 350-character caption, for example,
            // is sent as characters 0 to 199.
            if (caption.length() > 200) {
                caption = caption.substring(0, 200);
            }
            bundle.putString("desc", caption);
            downloadDialog.setArguments(bundle);
            // If showing throws, one more attempt follows an empty
            // commitAllowingStateLoss(). A second failure only shows a toast.
            try {
                downloadDialog.show(fm, "fragment_info");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    downloadDialog.show(fm, "fragment_info");
                } catch (Exception exs) {
                    Toast.makeText(InstagramBrowser.this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }

        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes {url, method, body}, runs fetchPage off the main thread, and passes the resulting text
     * to handlePageLoaded on the main thread.
     */
    private class FetchPageTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(String html) {
            handlePageLoaded(html);
        }


        /**
         * Returns the response body as text, or an empty string if reading fails. If an
         * IOException is thrown before reading starts, the buffer is returned, and it is still
         * empty at that point. Redirects of type 301, 302 or 303 are followed by hand exactly
         * once, by opening one new connection to the Location header with the same settings.
         */
        protected String fetchPage(String... param) {
            boolean redirect = false;
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            HttpURLConnection con;
            StringBuilder buffer = new StringBuilder("");

            try {
                URL url = new URL(param[0]);
                con = (HttpURLConnection) url.openConnection();
                // The method name may arrive in any case; "get", for example, becomes "GET".
                con.setRequestMethod(param[1].toUpperCase());
                con.setReadTimeout(5500); //set timeout to 5.5 seconds
                con.setConnectTimeout(5500);
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                con.setUseCaches(false);
                con.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int status = con.getResponseCode();
                // always check HTTP response code first
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }
                if (redirect) {
                    // open the new connection again, after releasing the first one
                    String location = con.getHeaderField("Location");
                    con.disconnect();
                    con = (HttpURLConnection) new URL(location).openConnection();
                    // The same 5500 ms timeouts as the first connection.
                    con.setRequestMethod(param[1].toUpperCase());
                    con.setReadTimeout(5500); //set timeout to 5.5 seconds
                    con.setConnectTimeout(5500);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    con.setUseCaches(false);
                    con.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                // Only "post", in any letter case, writes param[2] as the request body; every
                // other method reads the response straight away.
                if (param[1].toLowerCase().equals("post")) {
                    try {
                        con.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                        wr.writeBytes(param[2]);
                        wr.flush();
                        wr.close();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            // In this branch lines are joined without separators, unlike the GET
                            // branch, which keeps a newline after each line.
                            buffer.append(line);
                        }
                        rd.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        con.disconnect();
                    }
                } else {
                    try {
                        BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String str;
                        while ((str = input.readLine()) != null) {
                            buffer.append(str).append("\n");
                        }
                        input.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        con.disconnect();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return buffer.toString();
            }

            return buffer.toString();
        }

        protected void handlePageLoaded(String html) {
            super.onPostExecute(html);
            pageHtml = html;
            //extract urls from page:
            videoUrls = FileUtils.findAll(pageHtml, "property=\"og:video\" content=\"([^\"]+)\"");
            imageUrls = FileUtils.findAll(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");
            // HLS playlists go to the stream rows, not the video rows.
            m3u8Urls = FileUtils.findAll(pageHtml, "(https?://[^\\s\"'<>]+\\.m3u8(\\?[^\\s\"'<>]*)?)");
            // removeAll compares by equality, so only og:video values that equal a matched
            // playlist link are dropped.
            videoUrls.removeAll(m3u8Urls);
            // Matches the first "caption": "..." pair; the value ends at the first double quote.
            caption = FileUtils.findFirst(pageHtml, "\"caption\": \"([^\"]+)\"");

            // Results are shown only while this screen is started. Otherwise they are left for
            // onResume.
            if (isStarted) {
                if (InstagramBrowser.retryCount != 5) {
                    InstagramBrowser.retryCount++;
                }
                showResults();
            } else {
                //wait until activity will start
                resultPending = true;
            }
        }
    } //end of AsyncTask

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.instagram_menu, menu);
        return true;
    }

    /**
     * The download-progress item returns the result of super; "go" returns true; help and home
     * fall through to return false; any other item is passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_go_to_download_progress:
                Intent downloadProgressIntent = new Intent(this, DownloadsProgressActivity.class);
                startActivity(downloadProgressIntent);
                return super.onOptionsItemSelected(item);
            case R.id.go:
                // Opens the installed app with this package name through FileUtils.openApp.
                FileUtils.openApp("com.instagram.android", getApplicationContext());
                return true;
            case R.id.action_help:
                Intent newIntent = new Intent(this, InstagramHelpActivity.class);
                startActivity(newIntent);
                break;

            case android.R.id.home:
                this.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts a fetch for any "sharedurl" extra still on the intent and shows a result that was
     * held back while the screen was stopped. Exceptions thrown here are caught, so they do not
     * leave this method.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (getIntent().hasExtra("sharedurl")) {
                urlInput.setText(MediaUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
                url = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startFetch();
                getIntent().removeExtra("sharedurl");
            }

            // isStarted is already true here because onStart runs before onResume. resultPending
            // is cleared before showResults so the same result is shown only once.
            if (isStarted && resultPending) {


                resultPending = false;
                showResults();
            }


        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        //this method is called between onCreate() and onResume() (2nd)
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onStart, finished fetches set resultPending instead of opening
        // the dialog.
        isStarted = false;
    }
}
