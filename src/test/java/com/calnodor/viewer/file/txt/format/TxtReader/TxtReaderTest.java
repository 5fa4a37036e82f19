/*
 * Robolectric tests for TxtReader, which loads the file named by the "file_path" extra in the
 * background, hides a progress bar when done, and shows the text as chunks in a RecyclerView. open
 * waits for that bar to go away. shownText then rebuilds the text by binding every chunk into a
 * fresh holder, so the checks do not depend on layout. The tests cover the title, text order for a
 * small and a large file, a read failure, the banner container, and the reading-session counter in
 * the "rate_prefs" preferences.
 */
package com.calnodor.viewer.file.txt.format.TxtReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TxtReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private TxtReader open(String path) throws InterruptedException {
        return open(path, true);
    }

    /** Not visible means never laid out: Robolectric measures a 12,000-character chunk for seconds. */
    private TxtReader open(String path, boolean visible) throws InterruptedException {
        ActivityController<TxtReader> controller = Robolectric.buildActivity(TxtReader.class,
                new Intent(context, TxtReader.class).putExtra("file_path", path)).create().start().resume();
        TxtReader activity = (visible ? controller.visible() : controller).get();
        View progress = activity.findViewById(R.id.progressBar);
        // Polls up to 500 × 10 ms, about 5 s. The sleep gives the loader thread time, and idle
        // runs what it posted. If loading is still going after that, the test's own checks fail.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Every chunk the list holds, bound and joined in order. */
    private static String shownText(TxtReader activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        LargeTextAdapter adapter = (LargeTextAdapter) list.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 and a direct bind work without layout, which an activity opened as not
            // visible never gets.
            LargeTextAdapter.TextHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            shown.append(holder.textView.getText());
        }
        return shown.toString();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // The file is written as UTF-8 bytes, so the accented letter and the check mark test how
        // the file is decoded.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void showsTextFileInOrderUnderItsName() throws Exception {
        String text = "Première ligne\nSecond line\n\nLast line ✓";
        TxtReader activity = open(write("notes.txt", text).getAbsolutePath());
        assertEquals("notes.txt", activity.getSupportActionBar().getTitle().toString());
        assertEquals(text, shownText(activity));
        // A banner is added after a successful load and, as the missing-file test shows, not after
        // a failure.
        assertTrue(((FrameLayout) activity.findViewById(R.id.bannerContainer)).getChildCount() > 0);
    }

    @Test
    public void showsFiftyThousandLinesInOrder() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 50_000; i++) text.append("Line ").append(i).append('\n');
        TxtReader activity = open(write("big.txt", text.toString()).getAbsolutePath(), false);
        assertEquals(text.toString(), shownText(activity));
        // More than one item shows the file was split into several chunks that still join to the
        // exact text.
        assertTrue(((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 1);
    }

    @Test
    public void unreadableFileShowsMessage() throws Exception {
        TxtReader activity = open(new File(context.getFilesDir(), "missing.txt").getAbsolutePath());
        assertEquals("Could not read this file", shownText(activity));
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.bannerContainer)).getChildCount());
    }

    @Test
    public void backAndUpCountFinishedReadingSessions() throws Exception {
        String path = write("a.txt", "text").getAbsolutePath();
        TxtReader back = open(path), up = open(path);
        // This count is read after both screens are open, so only the two exits are counted: back
        // press and the Up item each add one.
        int before = context.getSharedPreferences("rate_prefs", Context.MODE_PRIVATE)
                .getInt("completed_reading_sessions", 0);
        back.onBackPressed();
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(back.isFinishing() && up.isFinishing());
        assertEquals(before + 2, context.getSharedPreferences("rate_prefs", Context.MODE_PRIVATE)
                .getInt("completed_reading_sessions", 0));
    }
}
