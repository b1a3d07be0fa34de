// Stand-in for the AppBrain banner: an empty View that layouts can hold.
package com.appbrain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AppBrainBanner extends View {

    public AppBrainBanner(Context context) {
        super(context);
    }

    public AppBrainBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
