// Stand-in for the ad service's start-up call: keeps the app id, nothing else to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
