package com.lambda.downloader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String URL = "http://127.0.0.1:1/clip.mp4";

    private static VideoPlayerActivity start(String url, boolean streamed) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("videoUrl", url).putExtra("streamed", streamed);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void streamedVideoOffersDownloadThatQueuesIntoAppFolder() {
        VideoPlayerActivity player = start(URL, true);
        Menu menu = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_download).isVisible());
        assertFalse(menu.findItem(R.id.action_share).isVisible());

        menu.performIdentifierAction(R.id.action_download, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDownloadManager dm = shadowOf((DownloadManager) player.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        assertEquals(URL, shadowOf(request).getUri().toString());
        File saved = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), player.getPackageName()), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
        assertEquals(player.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localVideoOffersShareAndPlayerErrorClosesOnOk() {
        File local = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        VideoPlayerActivity player = start(local.getPath(), false);
        Menu menu = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_share).isVisible());
        assertFalse(menu.findItem(R.id.action_download).isVisible());
        assertTrue(player.findViewById(R.id.myVideo).getHeight() > 0);

        ((FullscreenVideoLayout) player.findViewById(R.id.myVideo)).onError(null, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.cannot_play_vid),
                String.valueOf(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }
}
