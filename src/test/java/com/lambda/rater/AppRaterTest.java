/*
 * Exercises the rating prompt through the CrossPromotion that AdManagerProvider returns, counting
 * launches with showIfNeeded and events with show. Six events and four launches show no dialog,
 * but a seventh event does, and no counts show one while offline. Dismissing without a choice lets
 * the next launch prompt again. After "later" or "rate", further launches and events show no new
 * dialog within the test.
 */
package com.lambda.rater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lambda.AdManagerProvider;
import com.lambda.CrossPromotion;
import com.lambda_apps.insta_fb_vid_dlder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private Activity activity;
    private CrossPromotion promotion;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        promotion = AdManagerProvider.getInstance(activity);
        // Each test starts online; setOnline(false) removes the active network, which is how the
        // rater sees the device as offline.
        setOnline(true);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void launch(int times) {
        for (int i = 0; i < times; i++) promotion.showIfNeeded(activity);
    }

    private void event(int times) {
        for (int i = 0; i < times; i++) promotion.show(activity);
    }

    @Test
    public void promptsPastLaunchThresholdAndLaterPostponesIt() {
        event(6);
        launch(4);
        // Six events and four launches are not yet enough for a prompt.
        assertNull(ShadowDialog.getLatestDialog());
        event(1);
        // The seventh event brings the prompt up.
        Dialog onEvent = ShadowDialog.getLatestDialog();
        assertTrue(onEvent.isShowing());
        onEvent.dismiss();

        // The earlier dialog was only dismissed, with no choice made, so the next launch shows a
        // new one.
        launch(1);
        Dialog onLaunch = ShadowDialog.getLatestDialog();
        assertNotSame(onEvent, onLaunch);
        assertTrue(onLaunch.isShowing());
        onLaunch.findViewById(R.id.cancel).performClick();
        // The cancel button records when it was pressed under date_reminder_pressed, so the stored
        // value is above zero.
        assertTrue(activity.getSharedPreferences(activity.getPackageName() + ".appirater", 0)
                .getLong("date_reminder_pressed", 0) > 0);
        launch(1);
        event(1);
        // Right after postponing, neither a launch nor an event creates a dialog, so the latest
        // one is still the old one.
        assertSame(onLaunch, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateOpensMarketOnceAndOfflineNeverPrompts() {
        setOnline(false);
        // Offline, seven events and five launches show nothing, although the same counts prompted
        // in the other test.
        event(7);
        launch(5);
        assertNull(ShadowDialog.getLatestDialog());

        setOnline(true);
        // Back online, one more event is enough to show the dialog.
        event(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI names this app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        assertFalse(dialog.isShowing());
        launch(5);
        event(1);
        // After rating, five more launches and an event bring no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
