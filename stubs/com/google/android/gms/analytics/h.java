// Stand-in for the analytics tracker: a send writes the hit to the Android log instead of the network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class h {

    private final String id;
    private boolean bFlag;
    private boolean cFlag;

    h(String id) {
        this.id = id;
    }

    public void b(boolean on) {
        bFlag = on;
    }

    public void c(boolean on) {
        cFlag = on;
    }

    public void a(Map<String, String> hit) {
        Log.i("analytics", id + " " + hit);
    }
}
