package com.lambda;

import android.content.Context;

/**
 * Holds the one CrossPromotion all screens share. It is built on first use from the application
 * context, so it keeps no activity alive.
 */
public class AdManagerProvider {
    private static CrossPromotion instance;

    public static synchronized CrossPromotion getInstance(Context context) {
        if (instance == null)
            instance = new CrossPromotion(context.getApplicationContext());
        return instance;
    }
}
