// Stand-in for the web-view library's start-up call: keeps the application context.
package com.thefinestartist;

import android.content.Context;

public class Base {

    private static Context context;

    public static void initialize(Context c) {
        context = c;
    }
}
