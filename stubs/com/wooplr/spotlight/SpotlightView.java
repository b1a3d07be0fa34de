// Stand-in for the spotlight library's hint overlay: a mask over the screen, a ring on the target and
// two lines of text beside it, shown once per usageId; a click removes it. No animation.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

public class SpotlightView extends FrameLayout {

    private final Builder b;
    private final int[] targetLoc = new int[2];
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SpotlightView(final Builder b, int rootHeight) {
        super(b.activity);
        this.b = b;
        setBackgroundColor(b.maskColor);
        setWillNotDraw(false);
        setClickable(true);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4);
        ring.setColor(b.lineColor);

        LinearLayout texts = new LinearLayout(b.activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(48, 24, 48, 24);
        texts.addView(text(b.heading, b.headingColor, b.headingSize));
        texts.addView(text(b.subHeading, b.subHeadingColor, b.subHeadingSize));

        // The text goes below a target in the upper half of the screen, above one in the lower half.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (b.target == null) {
            lp.gravity = Gravity.CENTER;
        } else {
            b.target.getLocationInWindow(targetLoc);
            if (targetLoc[1] + b.target.getHeight() / 2 < rootHeight / 2) {
                lp.gravity = Gravity.TOP;
                lp.topMargin = targetLoc[1] + b.target.getHeight();
            } else {
                lp.gravity = Gravity.BOTTOM;
                lp.bottomMargin = Math.max(0, rootHeight - targetLoc[1]);
            }
        }
        addView(texts, lp);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null)
                    parent.removeView(SpotlightView.this);
                if (b.performClick && b.target != null)
                    b.target.performClick();
                if (b.listener != null)
                    b.listener.onUserClicked(b.usageId);
            }
        });
    }

    private TextView text(String s, int color, int sizeSp) {
        TextView tv = new TextView(b.activity);
        tv.setText(s);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return tv;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (b.target != null) {
            float r = Math.max(b.target.getWidth(), b.target.getHeight()) * 0.75f;
            canvas.drawCircle(targetLoc[0] + b.target.getWidth() / 2f,
                    targetLoc[1] + b.target.getHeight() / 2f, r, ring);
        }
    }

    public static class Builder {
        private final Activity activity;
        private View target;
        private String heading, subHeading, usageId;
        private int headingColor, subHeadingColor, maskColor, lineColor;
        private int headingSize = 24, subHeadingSize = 16;
        private boolean performClick;
        private SpotlightListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder introAnimationDuration(long ms) { return this; }
        public Builder enableRevalAnimation(boolean on) { return this; }
        public Builder fadeinTextDuration(long ms) { return this; }
        public Builder lineAnimDuration(long ms) { return this; }
        /**
         * This setting is ignored in this stub, where any click on the mask removes the overlay.
         * In the spotlight library, dismissOnTouch decides whether a touch dismisses it.
         */
        public Builder dismissOnTouch(boolean on) { return this; }
        public Builder enableDismissAfterShown(boolean on) { return this; }
        public Builder performClick(boolean on) { performClick = on; return this; }
        public Builder headingTvColor(int color) { headingColor = color; return this; }
        public Builder headingTvSize(int sp) { headingSize = sp; return this; }
        public Builder headingTvText(String s) { heading = s; return this; }
        public Builder subHeadingTvColor(int color) { subHeadingColor = color; return this; }
        public Builder subHeadingTvSize(int sp) { subHeadingSize = sp; return this; }
        public Builder subHeadingTvText(String s) { subHeading = s; return this; }
        public Builder maskColor(int color) { maskColor = color; return this; }
        public Builder lineAndArcColor(int color) { lineColor = color; return this; }
        public Builder target(View v) { target = v; return this; }
        public Builder usageId(String id) { usageId = id; return this; }
        public Builder setListener(SpotlightListener l) { listener = l; return this; }

        // Adds the overlay over the whole window unless this usageId was shown before on this device.
        public SpotlightView show() {
            SharedPreferences prefs = activity.getSharedPreferences("spotlight", Context.MODE_PRIVATE);
            if (usageId != null && prefs.getBoolean(usageId, false))
                return null;
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            SpotlightView view = new SpotlightView(this, root.getHeight());
            root.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (usageId != null)
                prefs.edit().putBoolean(usageId, true).apply();
            return view;
        }
    }
}
