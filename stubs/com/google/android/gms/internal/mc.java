// Stand-in for a play-services internal helper that ll creates with its context and itself.
package com.google.android.gms.internal;

import android.content.Context;

public class mc {

    private final Context context;
    private final md owner;

    public mc(Context context, md owner) {
        this.context = context;
        this.owner = owner;
    }
}
