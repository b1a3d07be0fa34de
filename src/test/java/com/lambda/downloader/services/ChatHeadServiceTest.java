/*
 * Covers the chat-head path. ClipboardMonitorService watches copies and starts ChatHeadService for
 * an Instagram post link. The chat head opens InstagramBrowser when tapped and then stops itself,
 * and a boot broadcast starts the monitor. The copy helper sets the clip, idles the main looper so
 * the clipboard listener runs, and returns the next started service, or null when none was
 * started. Overlay permission is switched through ShadowSettings between copies.
 */
package com.lambda.downloader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lambda.downloader.activities.InstagramBrowser;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent copy(ClipboardManager clipboard, String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void copiedPostLinkStartsChatHeadOnlyWithOverlay() {
        // create() alone is enough for the monitor to react to copies; it keeps reacting until
        // destroy() below.
        ServiceController<ClipboardMonitorService> monitor = Robolectric.buildService(ClipboardMonitorService.class).create();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = "see https://www.instagram.com/p/abc/";

        ShadowSettings.setCanDrawOverlays(true);
        // A profile URL is not a post link, so nothing starts even with overlay permission.
        assertNull(copy(clipboard, "https://www.instagram.com/someone/"));
        ShadowSettings.setCanDrawOverlays(false);
        // Without permission to draw overlays, even a post link starts nothing.
        assertNull(copy(clipboard, link));
        ShadowSettings.setCanDrawOverlays(true);
        // With permission, the post link starts ChatHeadService. The link is still inside other
        // text and now has a trailing space, so this clip differs from the previous one.
        assertEquals(ChatHeadService.class.getName(), copy(clipboard, link + " ").getComponent().getClassName());
        monitor.destroy();
        // Once destroyed, the monitor no longer reacts, even to a link that would start the chat
        // head.
        assertNull(copy(clipboard, link));
    }

    @Test
    public void chatHeadTapOpensInstagramBrowserAndCloses() {
        ServiceController<ChatHeadService> controller = Robolectric.buildService(ChatHeadService.class).create();
        // The chat head is the first view added to the window manager; its profile image is the
        // view that receives the tap.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View head = windows.getViews().get(0).findViewById(R.id.chat_head_profile_iv);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        head.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(InstagramBrowser.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("chathead", false));
        // The flag is needed because the activity is started from a service, not from an activity
        // context.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Destroying the service must remove the chat head from the window manager.
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void bootBroadcastStartsClipboardMonitor() {
        // Idling the main looper delivers the broadcast. The boot receiver must respond by
        // starting the monitor service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
