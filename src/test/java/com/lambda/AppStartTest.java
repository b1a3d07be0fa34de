/*
 * Drives a cold start under Robolectric. With storage permissions granted, the manifest's launcher
 * activity must start ClipboardMonitorService during setup. Within 1.5 seconds of main-looper time
 * it must hand over to GridActivity and finish itself. The gallery built from that handover intent
 * must then show its empty-state text at a real height, because no media exists. The println lines
 * record which Application class and screens ran and the grid's measured size.
 */
package com.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lambda.downloader.activities.GridActivity;
import com.lambda.downloader.services.ClipboardMonitorService;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as a device would: the Application, then the launcher activity from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Granted before launch so any storage checks on the start path find the permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the launch intent, so the test follows whatever the manifest
        // declares as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Screen: " + splash.getClass().getSimpleName());
        // The clipboard monitor must be the first service started while the launcher is set up.
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Advances the looper clock by 1.5 s, so posts the launcher delayed by up to that much run
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        GridActivity grid = Robolectric.buildActivity(GridActivity.class, next).setup().get();
        System.out.println("Screen: " + grid.getClass().getSimpleName());
        TextView empty = (TextView) grid.findViewById(R.id.noVideosTextView);
        // The empty text may only appear after loading finishes, so this polls the looper instead
        // of checking once.
        TestSupport.waitFor(empty::isShown);
        GridView gridView = (GridView) grid.findViewById(R.id.videosGrid);
        System.out.println("Gallery: " + gridView.getCount() + " item(s) in a " + gridView.getWidth() + "x"
                + gridView.getHeight() + " px grid; shows \"" + empty.getText() + "\" " + empty.getHeight() + " px high");
        // isShown can hold for a view of zero size, so the height check proves layout gave the
        // text room.
        assertTrue(empty.isShown() && empty.getHeight() > 0);
    }
}
