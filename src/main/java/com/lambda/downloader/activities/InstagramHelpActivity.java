/*
 * Shows four tutorial slides with fade transitions. The "canCancel" extra, true when it is absent,
 * controls how the screen can close. With it, skip, back and Done simply close the screen. Without
 * it, the skip button is turned off, back does nothing, and Done opens GridActivity.
 */
package com.lambda.downloader.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntro2Fragment;
import com.lambda_apps.insta_fb_vid_dlder.R;

public class InstagramHelpActivity extends AppIntro2 {

    /**
     * Read once in onCreate; it decides the skip button, the back key and where Done leads.
     */
    boolean canCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFadeAnimation();
        canCancel = getIntent().getBooleanExtra("canCancel", true);
        // Sets both the flag and the button state so the skip button matches canCancel.
        skipButtonEnabled = canCancel;
        setButtonState(skipButton, canCancel);
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.instagram_step_1_title), getString(R.string.instagram_step_1_desc), R.drawable.instagram_tutorial_1, Color.parseColor("#FF3C5A99")));
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.instagram_step_2_title), getString(R.string.instagram_step_2_desc), R.drawable.instagram_tutorial_2, Color.parseColor("#FF02BCD4")));
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.instagram_step_3_title), getString(R.string.instagram_step_3_desc), R.drawable.instagram_tutorial_3, Color.parseColor("#FFBB8A31")));
        addSlide(AppIntro2Fragment.newInstance(getString(R.string.instagram_step_4_title), getString(R.string.instagram_step_4_desc), R.drawable.instagram_tutorial_4, Color.parseColor("#FFBB8A31")));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // the user reached the last slide
        if (canCancel) {
            finish();
        } else {
            startActivity(new Intent(this, GridActivity.class));
            // Finishing after startActivity takes this screen off the back stack, so back from
            // GridActivity does not return to the slides.
            finish();
        }

    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onBackPressed() {
        // When canCancel is false the back key is ignored.
        if (canCancel) {
            super.onBackPressed();
            finish();
        }
    }
}
