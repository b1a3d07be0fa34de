// Stand-in for the ad service's interstitial: no network, a load succeeds at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private final Context context;
    private String unitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Shows the loaded ad: it is used up and, as the user would, closed at once.
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        if (listener != null)
            listener.onAdClosed();
    }
}
