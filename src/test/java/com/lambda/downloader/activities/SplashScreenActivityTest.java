package com.lambda.downloader.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void refusedStoragePermissionShowsToastAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(WRITE_EXTERNAL_STORAGE));

        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PERMISSION_DENIED, PERMISSION_DENIED});

        assertEquals("You need to grant permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }
}
