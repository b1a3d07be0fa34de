package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FacebookBrowserTest {
    private static final String VIDEO = "http://127.0.0.1:1/fb.mp4";

    @Test
    public void reportedVideoDownloadsIntoAppFolderAndCopyrightedIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a1b2c3d")};
        FacebookBrowser browser = Robolectric.buildActivity(FacebookBrowser.class).setup().get();
        assertEquals(FacebookHelpActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        browser.processVideo("https://www.youtube.com/watch?v=x");
        assertEquals("NOT allowed to download copyrighted material", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        browser.processVideo(VIDEO);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.what_you_would_like_to_do),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager.Request request = shadowOf(browser.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(VIDEO, shadowOf(request).getUri().toString());
        File saved = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), browser.getPackageName()), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
        assertTrue(shadowOf(browser.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lambda_apps.insta_fb_vid_dlder.DOWNLOAD_STARTED".equals(i.getAction())));
        assertEquals(browser.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }
}
