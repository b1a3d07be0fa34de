/*
 * Wraps AppRater for two prompt checks, one at launch and one at an event, each storing its result
 * in a static flag shared by every instance, and hands the market URL to an a_2 object. All URLs
 * come from the package name at construction.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;

import com.lambda.rater.AppRater;

import java.util.Locale;

public class CrossPromotion {
    private final String promoUrl;
    private final String marketUrl;
    private final String playUrl;
    private final Context context;
    private static boolean promoShown = false;
    private AppRater rater;

    public CrossPromotion(Context context){
        this.context = context;

        promoUrl = "http://www.promotions.example/cross_promotion/android/get_promotions.php?app_package="+context.getPackageName()
                +"&device_locale="+ Locale.getDefault().getLanguage()+"&is_important=";
        marketUrl = "https://market.android.com/details?id="+context.getPackageName();
        playUrl = "https://play.google.com/store/apps/details?id="+context.getPackageName();
    }

    public void showIfNeeded(Activity activity){
        rater = new AppRater();
        // Passing false means a new app version never resets the stored launch and event counts.
        promoShown = rater.shouldShowOnLaunch(activity, false);
    }

    public void show(Activity activity){
        // Created lazily so show works even when showIfNeeded was never called on this instance.
        if ( rater == null )
            rater = new AppRater();
        promoShown = rater.shouldShowOnEvent(activity);
    }

    public void addMarketLink(com.google.android.gms.a.a_2 adb){
        adb.a(marketUrl, 0);
    }
}
