// Stand-in for the AppBrain ad service entry point: keeps the context; there are no remote settings here.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class d_2 {

    private static Context context;
    private static final Settings settings = new Settings();

    public static void b(Context c) {
        context = c.getApplicationContext();
    }

    public static void a(Activity activity) {
        if (context == null)
            b(activity);
    }

    public static Settings a() {
        return settings;
    }

    // The remote settings: none are ever received, so every key answers null.
    public static class Settings {
        public String a(String key) {
            return null;
        }
    }
}
