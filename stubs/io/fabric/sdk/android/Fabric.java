// Stand-in for the crash-reporting kit loader: keeps the kits it is given, starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Object[] kits = new Object[0];

    public static void with(Context context, Object... given) {
        kits = given.clone();
    }
}
