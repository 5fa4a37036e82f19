package com.calnodor.viewer.file.txt.format.Premission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.calnodor.viewer.file.txt.format.Host;
import com.calnodor.viewer.file.txt.format.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// Instrumented so that the app's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "com.calnodor.viewer.file.txt.format")
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("rate_prefs", 0);
    private ActivityController<Drawer_My_Activity> home;

    /**
     * Launches the app for the third time (the splash counts it) after the given reading
     * sessions, spends the given time on home, leaves it for a moment and comes back: the prompt
     * is checked 700 ms after each resume. Returns the dialog shown, or null.
     */
    private Dialog useHome(int earlierLaunches, int sessions, int seconds, boolean validated) {
        // Robolectric's wall clock starts near 0, inside the prompt's 72 h cooldown from 0.
        SystemClock.setCurrentTimeMillis(1_767_225_600_000L);
        prefs.edit().putInt("launch_count", earlierLaunches).putInt("completed_reading_sessions", sessions).apply();
        Host.network(validated);

        home = HomeScreenTest.openHome().windowFocusChanged(true); // Robolectric gives no focus by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private Dialog rateDialog() {
        Dialog d = useHome(2, 2, 40, true);
        assertNotNull(d);
        return d;
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateNeedsAStarAndLowRatingThanksAndCloses() {
        Dialog d = rateDialog();
        click(d, R.id.btnRateNow);
        assertEquals("Please select a rating", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        click(d, R.id.star2);
        click(d, R.id.btnRateNow);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertTrue(prefs.getLong("last_rate_time", 0) > 0);
        assertFalse(prefs.getBoolean("rate_shown", false));
    }

    @Test
    public void fiveStarsAskForAReviewOrOpenTheStorePage() {
        Dialog d = rateDialog();
        click(d, R.id.star5);
        click(d, R.id.btnRateNow);
        assertFalse(d.isShowing());
        // Robolectric has no Play Store, so the review request fails and the store page opens instead.
        assertEquals("market://details?id=com.calnodor.viewer.file.txt.format",
                shadowOf(home.get()).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rate_shown", false));
    }

    @Test
    public void laterCloses() {
        Dialog d = rateDialog();
        click(d, R.id.btnLater);
        assertFalse(d.isShowing());
        assertTrue(prefs.getLong("last_rate_time", 0) > 0);
        assertFalse(prefs.getBoolean("rate_shown", false));
    }

    @Test
    public void eachGateConditionBlocksThePrompt() {
        assertNull("only two launches", useHome(1, 2, 40, true));
        assertNull("one reading session", useHome(2, 1, 40, true));
        assertNull("under 40 s on home", useHome(2, 2, 38, true));
        assertNull("network not validated", useHome(2, 2, 40, false));
    }
}
