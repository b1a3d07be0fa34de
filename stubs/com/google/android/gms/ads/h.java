// Stand-in for the ad service's start-up call: keeps the app id, nothing else to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class h {

    private static String appId;

    public static void a(Context context, String applicationId) {
        appId = applicationId;
    }
}
