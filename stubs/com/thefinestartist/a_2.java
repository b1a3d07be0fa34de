// Stand-in for the web-view library's start-up call: keeps the application context.
package com.thefinestartist;

import android.content.Context;

public class a_2 {

    private static Context context;

    public static void a(Context c) {
        context = c;
    }
}
