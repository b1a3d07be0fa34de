// Stand-in for the ad service's interstitial: no network, a load succeeds at once.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    private final Context context;
    private String unitId;
    private a_2 listener;
    private boolean loaded;

    public g(Context context) {
        this.context = context;
    }

    public void a(String unitId) {
        this.unitId = unitId;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(AdRequest request) {
        loaded = true;
    }

    public boolean a() {
        return loaded;
    }

    // Shows the loaded ad: it is used up and, as the user would, closed at once.
    public void b() {
        if (!loaded)
            return;
        loaded = false;
        if (listener != null)
            listener.c();
    }
}
