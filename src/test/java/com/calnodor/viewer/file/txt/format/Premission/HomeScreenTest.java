/*
 * Robolectric tests of the launch path and home screen. The splash screen is run until it starts
 * Drawer_My_Activity, and that intent then opens home. Tile clicks and drawer menu items are
 * checked by the intent each starts, or by the activity finishing. A language choice must relabel
 * home and still apply after the device locale is reset. settle stands in for drawing frames, so
 * the drawer's slide animation can finish.
 */
package com.calnodor.viewer.file.txt.format.Premission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calnodor.viewer.file.txt.format.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Starts the app at its launcher and returns the intent the splash screen leaves with. */
    static Intent launchFromSplash() {
        // Checks the app name on the splash screen before time is advanced.
        splash s = Robolectric.buildActivity(splash.class).setup().get();
        assertEquals("Text Viewer", ((TextView) s.findViewById(R.id.appName)).getText().toString());
        // Advances the main looper by four seconds, so the splash screen's delayed hand-off runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(s.isFinishing());
        // This intent is what openHome starts home with, so home sees the same extras as after a
        // real launch.
        return shadowOf(s).getNextStartedActivity();
    }

    static ActivityController<Drawer_My_Activity> openHome() {
        return Robolectric.buildActivity(Drawer_My_Activity.class, launchFromSplash()).setup();
    }

    static String label(Drawer_My_Activity home, int tile) {
        // The tile's label must stay the first child of its view group.
        return ((TextView) ((ViewGroup) home.findViewById(tile)).getChildAt(0)).getText().toString();
    }

    /** The next started intent's class name and its extra file_type. */
    private static String started(Drawer_My_Activity home) {
        Intent i = shadowOf(home).getNextStartedActivity();
        // The short class name is relative to the package, as in ".Premission.All_files". A
        // missing extra prints as "null".
        return i.getComponent().getShortClassName() + " " + i.getStringExtra(Drawer_My_Activity.EXTRA_FILE_TYPE);
    }

    /** Runs the drawer's slide frame by frame: Robolectric draws no frames, so computeScroll never runs. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void splashCountsTheLaunchAndOpensHome() {
        Drawer_My_Activity home = openHome().get();
        // One pass through the splash screen stores a launch count of 1 in the rate_prefs
        // preferences.
        assertEquals(1, home.getSharedPreferences("rate_prefs", 0).getInt("launch_count", 0));
        assertEquals("Text viewer", label(home, R.id.txt));
    }

    @Test
    public void eachTileStartsItsScreen() {
        Drawer_My_Activity home = openHome().get();
        home.findViewById(R.id.txt).performClick();
        // The three file tiles open the same list screen, differing only in their file_type extra.
        assertEquals(".Premission.All_files txt", started(home));
        home.findViewById(R.id.rtf).performClick();
        assertEquals(".Premission.All_files rtf", started(home));
        home.findViewById(R.id.Docx).performClick();
        assertEquals(".Premission.All_files doc", started(home));
        home.findViewById(R.id.otherformats).performClick();
        // These screens get no file_type extra, hence "null".
        assertEquals(".otherFormats.otherFormatScreen null", started(home));
        home.findViewById(R.id.language).performClick();
        assertEquals(".Premission.language null", started(home));
        home.findViewById(R.id.exit).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerOpensAndEachItemActs() {
        Drawer_My_Activity home = openHome().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Clicking the toolbar opens the drawer.
        home.findViewById(R.id.custom_toolbar).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // textreader goes through YandexAdManager.openWithInterstitial, which starts the list at once
        nav.getMenu().performIdentifierAction(R.id.textreader, 0);
        assertEquals(".Premission.All_files txt", started(home));
        // The same item also closes the drawer, which only shows after the slide is run.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        nav.getMenu().performIdentifierAction(R.id.shareapp, 0);
        // Sharing is wrapped in a chooser; the real share intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.calnodor.viewer.file.txt.format",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // More-apps and privacy-policy items start view intents whose data string is compared.
        nav.getMenu().performIdentifierAction(R.id.moreapps, 0);
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Apps+Studio",
                shadowOf(home).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.privacypolicy, 0);
        assertEquals("https://example-apps-studio.example/p/privacy-policy.html",
                shadowOf(home).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.language, 0);
        assertEquals(".Premission.language null", started(home));
        nav.getMenu().performIdentifierAction(R.id.exit, 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void chosenLanguageShowsOnHomeAndSurvivesARestart() {
        // Each pass opens a fresh home and picks one language row, whose label is checked
        // alongside it.
        int[] rows = {R.id.spanish, R.id.german};
        String[] labels = {"Visor de texto", "Textanzeige"};
        for (int c = 0; c < rows.length; c++) {
            Drawer_My_Activity home = openHome().get();
            home.findViewById(R.id.language).performClick();
            language lang = Robolectric.buildActivity(language.class, shadowOf(home).getNextStartedActivity())
                    .setup().get();
            lang.findViewById(rows[c]).performClick();
            // Choosing a language starts home again and finishes the language screen.
            Intent fresh = shadowOf(lang).getNextStartedActivity();
            assertTrue(lang.isFinishing());
            // Only the task flags are masked out, so other flags on the intent do not affect the
            // check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    fresh.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            Drawer_My_Activity shown = Robolectric.buildActivity(Drawer_My_Activity.class, fresh).setup().get();
            assertEquals(labels[c], label(shown, R.id.txt));
            // A restart begins in the device's language; only the stored choice brings it back.
            RuntimeEnvironment.setQualifiers("en-rUS");
            // openHome goes through the splash screen again, as a fresh launch would.
            assertEquals(labels[c], label(openHome().get(), R.id.txt));
        }
    }
}
