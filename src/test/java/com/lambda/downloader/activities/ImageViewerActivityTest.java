package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    @Test
    public void withoutSrcShowsToastAndHomeCloses() {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        assertEquals("ops. nothing to show here!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(viewer).clickMenuItem(android.R.id.home));
        assertTrue(viewer.isFinishing());
    }
}
