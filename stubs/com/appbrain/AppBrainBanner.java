// Stand-in for the AppBrain banner: an empty View that layouts can hold, measured as an empty banner (no height of its own).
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
