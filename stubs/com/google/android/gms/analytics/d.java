// Stand-in for the analytics service: one instance per process, trackers that only log what they send.
package com.google.android.gms.analytics;

import android.content.Context;

public class d {

    private static d instance;
    private final Context context;
    private final Logger logger = new Logger();

    private d(Context context) {
        this.context = context;
    }

    public static synchronized d a(Context context) {
        if (instance == null)
            instance = new d(context.getApplicationContext());
        return instance;
    }

    public Logger f() {
        return logger;
    }

    public h a(String trackingId) {
        return new h(trackingId);
    }

    public h a(int xmlRes) {
        return new h("xml:" + xmlRes);
    }

    // The service's own logger: only its level is kept.
    public static class Logger {
        private int level;

        public void a(int level) {
            this.level = level;
        }
    }
}
