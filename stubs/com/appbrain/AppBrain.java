// Stand-in for the AppBrain ad service entry point: keeps the context; there are no remote settings here.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class AppBrain {

    private static Context context;
    private static final Settings settings = new Settings();

    public static void initApp(Context c) {
        context = c.getApplicationContext();
    }

    public static void init(Activity activity) {
        if (context == null)
            initApp(activity);
    }

    public static Settings getSettings() {
        return settings;
    }

    // The remote settings: none are ever received, so every key answers null.
    public static class Settings {
        public String get(String key) {
            return null;
        }
    }
}
