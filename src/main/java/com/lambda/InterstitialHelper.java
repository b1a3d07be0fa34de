/*
 * Process-wide static pacing of one interstitial ad. loadAd resets the counters and starts
 * loading. tryShow then shows the ad on every adEveryN-th counted action and widens the gap by two
 * after each pair of shows. countAction advances the counter between show slots.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.lambda_apps.insta_fb_vid_dlder.R;
import com.reporting.errors.ErrorLogger;

public class InterstitialHelper {

    private static InterstitialAd interstitial;
    private static int adEveryN = 3;
    private static int actionCount = 0;
    private static int shownCount = 0;
    private static int lastShownAt = 0;
    private static int lastShownIndex = -1;
    private static Context appContext;

    public static void loadAd (final Activity activity) {
        try {
            interstitial = null;
            actionCount = 0;
            shownCount = 0;
            lastShownAt = 0;
            lastShownIndex = -1;
            // appContext is set before the ad is built, so if a later step throws, tryShow stops
            // calling loadAd and interstitial may stay null, which its null check skips.
            appContext = activity.getApplicationContext();
            interstitial = new InterstitialAd(appContext);
            interstitial.setAdUnitId(activity.getString(R.string.interstatial_id));

            final AdRequest request = new AdRequest.Builder().build();
            final Handler handler = new Handler(appContext.getMainLooper());
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Retry loading a minute later
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            interstitial.loadAd(request);
                        }
                    }, 60000);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Reloads right after a close, so a fresh ad can be ready for the next slot.
                    interstitial.loadAd(request);
                }
            });
            interstitial.loadAd(request);
        } catch ( Exception ex ){
            ErrorLogger.logException(ex);
        }
    }

    public static boolean tryShow(Activity context) {
        boolean shown = false;

        // The first call, made before any context is stored, only starts loading and returns
        // false.
        if ( appContext == null )
            loadAd(context);
        else {
            try {
                if (interstitial != null && (actionCount - lastShownAt) % adEveryN == 0 && 9999 > shownCount) {
                    if (interstitial.isLoaded()) {
                        interstitial.show();

                        lastShownIndex = actionCount;
                        shownCount++;
                        shown = true;
                    }
                    else {
                        // Cancels the increment below, so the counter stays on the show slot and
                        // the next call tries again.
                        actionCount--;
                    }
                }
                actionCount++;

                // Every two ads shown, space the following ones further apart
                if (shownCount > 0 && shownCount % 2 == 0) {
                    // With adEveryN 3 and lastShownAt 0, ads show at counts 0 and 3. Then adEveryN
                    // becomes 5 and lastShownAt 3, so the next slot is count 8.
                    adEveryN += 2;
                    shownCount = 0;
                    lastShownAt = actionCount - 1;
                }
            } catch ( Exception ex ){
                ErrorLogger.logException(ex);
            }
        }

        return shown;
    }

    public static void countAction() {
        // Holds once a slot is reached, so the pending show waits for tryShow. From count 0, with
        // adEveryN 3, counts 1 and 2 advance to 3 and then hold.
        if ((actionCount - lastShownAt) % adEveryN != 0)
            actionCount++;
    }
}
