/*
 * Checks InterstitialHelper's pacing: after loadAd, repeated tryShow calls on one activity show on
 * the very first call, then at gaps that grow.
 */
package com.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    @Test
    public void showsEveryNActionsAndWidensGapAfterTwoShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialHelper.loadAd(activity);
        List<Integer> shows = new ArrayList<>();
        // Stops after five shows or 80 calls; fewer than two shows throws at get(1), and fewer
        // than five fails the list check.
        for (int call = 0; call < 80 && shows.size() < 5; call++) {
            if (InterstitialHelper.tryShow(activity)) shows.add(call);
        }
        // The gap is not reset by loadAd; it is 3 in a fresh process (shows at 0, 3, 8, 13, 20).
        int n = shows.get(1);
        // The starting gap n is read from the run and accepted when it is odd and at least 3.
        assertTrue(n >= 3 && n % 2 == 1);
        // The gaps are n, n+2, n+2, n+4; with n = 5 the shows would fall at 0, 5, 12, 19, 28.
        assertEquals(List.of(0, n, 2 * n + 2, 3 * n + 4, 4 * n + 8), shows);
    }
}
