package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.github.paolorotolo.appintro.AppIntro2;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void nonCancellableTutorialsIgnoreBackHideSkipAndDoneOpensGallery() {
        for (Class<? extends AppIntro2> tutorial : List.of(InstagramHelpActivity.class, FacebookHelpActivity.class)) {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), tutorial).putExtra("canCancel", false);
            AppIntro2 help = Robolectric.buildActivity(tutorial, start).setup().get();

            help.onBackPressed();
            assertFalse(help.isFinishing());
            assertFalse(help.findViewById(R.id.skip).isShown());

            help.getPager().setCurrentItem(help.getSlides().size() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            help.findViewById(R.id.done).performClick();

            assertEquals(GridActivity.class.getName(),
                    shadowOf(help).getNextStartedActivity().getComponent().getClassName());
            assertTrue(help.isFinishing());
        }
    }
}
