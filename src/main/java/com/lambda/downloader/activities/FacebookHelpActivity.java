/*
 * Shows a three-slide tutorial built on the AppIntro2 library, each slide with its own title,
 * text, image and background colour. The "canCancel" intent extra decides whether the tutorial is
 * optional. When it is optional, skip, back and Done all just close the screen. When it is not,
 * skip and back are disabled and Done moves on to GridActivity.
 */
package com.lambda.downloader.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntro2Fragment;
import com.lambda_apps.insta_fb_vid_dlder.R;

public class FacebookHelpActivity extends AppIntro2 {
    boolean canCancel;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setFadeAnimation();
        // If the extra is absent it defaults to true, so a plain launch can be dismissed.
        canCancel = getIntent().getBooleanExtra("canCancel", true);
        skipButtonEnabled = canCancel;
        // skipButtonEnabled and setButtonState together keep the skip button's state in step with
        // canCancel.
        setButtonState(skipButton, canCancel);
        addSlide(AppIntro2Fragment.newInstance(
                getString(R.string.facebook_step_1_title), getString(R.string.facebook_step_1_desc),
                R.drawable.facebook_tutorial_1, Color.parseColor("#FF3C5A99")));

        addSlide(AppIntro2Fragment.newInstance(
                getString(R.string.facebook_step_2_title), getString(R.string.facebook_step_2_desc),
                R.drawable.facebook_tutorial_2, Color.parseColor("#FF02BCD4")));
        addSlide(AppIntro2Fragment.newInstance(
                getString(R.string.facebook_step_3_title), getString(R.string.facebook_step_3_desc),
                R.drawable.facebook_tutorial_3, Color.parseColor("#FFBB8A31")));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // A mandatory run continues to GridActivity; finish() keeps back navigation from returning
        // to the tutorial.
        if(canCancel) finish();
        else {
            startActivity(new Intent(this, GridActivity.class));
            finish();
        }
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onBackPressed() {
        // When the tutorial is not cancellable, back is ignored, so the only way out is Done.
        if(canCancel) {
            super.onBackPressed();
            finish();
        }
    }
}
