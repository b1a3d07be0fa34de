/*
 * Decides when to show a rate-this-app dialog and records the user's answer in a per-package
 * SharedPreferences file. shouldShowOnLaunch counts launches and checks the launch, age and event
 * thresholds. shouldShowOnEvent counts events and checks only the event threshold. Both honour the
 * reminder delay and the never-again and already-rated flags. showRateDialog builds the dialog,
 * whose buttons write those flags or the reminder time through the editor passed in, while
 * thresholds and a test mode that skips the flags come from app resources.
 */
package com.lambda.rater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lambda_apps.insta_fb_vid_dlder.R;
import com.reporting.errors.ErrorLogger;

public class AppRater {

    /**
     * String which identifies when the user pressed the cancel button on the rating dialog
     */
    private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
    /**
     * String which identifies the date when the user first launched the application
     */
    private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    /**
     * String which identifies the number of times the user has launched the application. This is
     * used to keep track when we need to prompt the rating dialog.
     */
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    /**
     * String which identifies the number of counted events. This is
     * used to keep track when we need to prompt the rating dialog.
     */
    private static final String PREF_EVENT_COUNT = "event_count";
    /**
     * String which identifies if the user pressed the rate button on the rating dialog
     */
    private static final String PREF_RATE_CLICKED = "rateclicked";
    /**
     * String which identifies if the user chose not to see the rating dialog again
     */
    private static final String PREF_DONT_SHOW_AGAIN = "dontshow";
    /**
     * String which identifies the current version of the app
     */
    private static final String PREF_APP_VERSION_CODE = "versioncode";
    /**
     * Suffix of the file used to store the previously discussed preferences
     */
    private static final String PREFS_FILE = ".appirater";

    /**
     * Returns true only when the counters call for the dialog outside test mode. In test mode it
     * opens the dialog directly and returns false without saving counters. The dialog itself
     * appears only when isOnline is true, so a true result does not prove it was shown.
     */
    public boolean shouldShowOnLaunch(final Activity activity, boolean resetOnVersionChange) {
        boolean rateShow = false;
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + PREFS_FILE, 0);
        final boolean test = activity.getResources().getBoolean(R.bool.appirator_test_mode);

        // Rated or never-again users are skipped unless test mode is on.
        if (!test && (sharedPreferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)
                || sharedPreferences.getBoolean(PREF_RATE_CLICKED, false))) {
            rateShow = false;
        }
        else {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (test) {
                showRateDialog(activity, editor);
            } else {
                // Get reminder info
                long launchCount = sharedPreferences.getLong(PREF_LAUNCH_COUNT, 0);
                // Missing keys default to zero, which the checks below read as no launches, no
                // events, no first launch and no reminder.
                long eventCount = sharedPreferences.getLong(PREF_EVENT_COUNT, 0);
                long dateFirstLaunched = sharedPreferences.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
                long datePressedReminder = sharedPreferences.getLong(PREF_DATE_REMINDER_PRESSED, 0);

                // If it is a new version, let's update the info
                if (resetOnVersionChange) {
                    try {
                        final int versionCode = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0).versionCode;
                        // The stored version is an int under its own key. A failure to read the
                        // installed version is logged and the counts are kept.
                        int savedVersionCode = sharedPreferences.getInt(PREF_APP_VERSION_CODE, 0);
                        if (savedVersionCode != versionCode) {
                            // Reset launch and event counts
                            launchCount = 0;
                            eventCount = 0;
                            // Only the event count is written here. The zeroed launch count is
                            // saved below after its increment, so it becomes 1.
                            editor.putLong(PREF_EVENT_COUNT, eventCount);
                            editor.putInt(PREF_APP_VERSION_CODE, versionCode);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }

                long now = System.currentTimeMillis();
                boolean showRate = false;

                // Increment launch counter
                launchCount++;
                editor.putLong(PREF_LAUNCH_COUNT, launchCount);
                // Get date of first launch
                if (dateFirstLaunched == 0) {
                    dateFirstLaunched = now;
                    editor.putLong(PREF_DATE_FIRST_LAUNCHED, dateFirstLaunched);
                }

                // Should dialog be shown?
                if (launchCount >= activity.getResources().getInteger(R.integer.appirator_launches_until_prompt)) {
                    // The final 1000L makes the last multiply long. For 3 days, 3*24*60*60 =
                    // 259200 in int, and times 1000L that gives 259200000 ms. With an int literal,
                    // 25 days or more would overflow.
                    if (now >= dateFirstLaunched + (activity.getResources().getInteger(R.integer.appirator_days_until_prompt) * 24 * 60 * 60 * 1000L)
                            || eventCount >= activity.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
                        if (datePressedReminder == 0) {
                            showRate = true;
                        } else {
                            if (now >= datePressedReminder + (activity.getResources().getInteger(R.integer.appirator_days_before_reminding) * 24 * 60 * 60 * 1000L)) {
                                showRate = true;
                            }
                        }
                    }
                }

                if (showRate) {
                    showRateDialog(activity, editor);
                    rateShow = true;
                }
                // Persists the counters and dates. The dialog buttons later reuse this editor and
                // apply again with their own values.
                editor.apply();
            }
        }
        return rateShow;
    }

    /**
     * Counts one event per call and can show the dialog once the event threshold is met, without
     * checking launch count or first-launch age. Unlike the launch check, this method returns true
     * in test mode when it shows the dialog.
     */
    public boolean shouldShowOnEvent(final Activity activity) {
        boolean rateShow = false;
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + PREFS_FILE, 0);
        final boolean test = activity.getResources().getBoolean(R.bool.appirator_test_mode);

        if (test || (!sharedPreferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)
                && !sharedPreferences.getBoolean(PREF_RATE_CLICKED, false))) {
            // Get reminder info
            long eventCount = sharedPreferences.getLong(PREF_EVENT_COUNT, 0);
            eventCount++;
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Applied at once, so the event is counted even when no dialog follows.
            editor.putLong(PREF_EVENT_COUNT, eventCount).apply();
            // Should dialog be shown?
            if (eventCount >= activity.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
                long datePressedReminder = sharedPreferences.getLong(PREF_DATE_REMINDER_PRESSED, 0);

                // Closing the dialog without pressing a button records nothing, so every later
                // qualifying call shows it again.
                if (datePressedReminder == 0) {
                    showRateDialog(activity, editor);
                    rateShow = true;
                } else {
                    if (System.currentTimeMillis() >= datePressedReminder + (activity.getResources().getInteger(R.integer.appirator_days_before_reminding)
                            * 24 * 60 * 60 * 1000L)) {
                        showRateDialog(activity, editor);
                        rateShow = true;
                    }
                }
            }
        }

        return rateShow;
    }

    private void openMarket(Activity activity, SharedPreferences.Editor editor) {
        try {
            // The market URL resource is a format string filled with the package name. If building
            // or starting that intent throws, the Play Store web URL is opened instead, outside
            // the try.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(activity.getString(R.string.appirator_market_url), activity.getPackageName()))));
        } catch (Exception ex){
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
        // Marking the app as rated stops both checks from showing the dialog outside test mode.
        if (editor != null) {
            editor.putBoolean(PREF_RATE_CLICKED, true);
            editor.apply();
        }
    }

    @SuppressLint("NewApi")
    private void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        // Offline devices get no dialog and no preference change.
        if (isOnline(activity)) {
            final String appName = activity.getString(R.string.app_name);
            final Dialog dialog = new Dialog(activity);

            // Hide the title bar on Android 2.1 and older, and on low density devices in landscape
            if (Build.VERSION.RELEASE.startsWith("1.") ||
                    Build.VERSION.RELEASE.startsWith("2.0") ||
                    Build.VERSION.RELEASE.startsWith("2.1")) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            } else {
                // Medium density is treated like low, and a rotation of 90 or 270 counts as
                // landscape.
                if (activity.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW ||
                        activity.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                    int screenOrientation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (screenOrientation == Surface.ROTATION_90 || screenOrientation == Surface.ROTATION_270) {
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    } else {
                        dialog.setTitle(String.format(activity.getString(R.string.rate_title), appName));
                    }
                } else {
                    dialog.setTitle(String.format(activity.getString(R.string.rate_title), appName));
                }
            }

            // Inflated with no parent. The layout must contain message, rate, dislikedIt_button
            // and cancel views, or the casts and setText calls fail.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.appirater, null);
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            messageView.setText(String.format(activity.getString(R.string.rate_message), appName));
            Button rateButton = (Button) layout.findViewById(R.id.rate);
            rateButton.setText(String.format(activity.getString(R.string.rate), appName));
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the market and sets the rated flag before closing the dialog.
                    openMarket(activity, editor);
                    dialog.dismiss();
                }
            });
            Button dislikeButton = (Button) layout.findViewById(R.id.dislikedIt_button);
            dislikeButton.setText(activity.getString(R.string.dislikedit_string));
            dislikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editor != null) {
                        // Email is offered only when an editor exists. Never-again is set right
                        // after the chooser opens, whether or not a message is sent.
                        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@feedback.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        emailIntent.setType("message/rfc822");
                        activity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                        editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                        editor.apply();
                    }
                    dialog.dismiss();
                }
            });
            Button laterButton = (Button) layout.findViewById(R.id.cancel);
            laterButton.setText(activity.getString(R.string.rate_cancel));
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editor != null) {
                        // Stores the press time; both checks then wait
                        // appirator_days_before_reminding days from it.
                        editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
                        editor.apply();
                    }
                    dialog.dismiss();
                }
            });

            dialog.setContentView(layout);
            dialog.show();
        }
    }

    private boolean isOnline(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
