/*
 * Robolectric tests for rtf_screen. Each test writes a small RTF file to external storage and
 * opens the screen with either a "file_path" extra or an ACTION_VIEW file URI. The tests then
 * check the parsed text, search highlighting, speech controls, PDF save and share, and the size
 * limits. Parsing and PDF writing run on the screen's executor, so every open or PDF step goes
 * through drain before checking. Private fields are reached by reflection, and Host.network
 * decides whether the network counts as validated.
 */
package com.calnodor.viewer.file.txt.format.RtfReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.*;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.calnodor.viewer.file.txt.format.Host;
import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.yandex.YandexRewardedManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.*;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class RtfScreenTest {
    /**
     * This body parses to "Apple pie. Zebra apple tart.\nAn APPLE a day." once \b, \b0 and \par
     * are dropped. In it, "apple" in any case starts at 0, 17 and 32, and "Zebra" starts at 11.
     * The control word \b0 takes one of the two spaces after it.
     */
    private static final String SAMPLE = "Apple pie. Zebra \\b apple\\b0  tart.\\par An APPLE a day.";
    /**
     * 5 MB is 5,242,880 bytes; the reader accepts a file of exactly this size and rejects one byte
     * more.
     */
    private static final int FIVE_MB = 5 * 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The rewarded-ad fields are static, so clearing them gives each test the same start, with no
     * ad loaded and none loading.
     */
    @Before
    public void freshAdState() throws Exception {
        // Static ad state: no ad, no load.
        field(YandexRewardedManager.class, "rewardedAd").set(null, null);
        field(YandexRewardedManager.class, "loading").set(null, false);
    }

    @Test
    public void opensFromListAndFromViewWithoutControlWords() throws Exception {
        File file = rtfFile(SAMPLE);
        for (Intent intent : new Intent[]{
                fromList(file.getPath()),
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, rtf_screen.class)}) {
            rtf_screen a = open(intent);
            assertEquals("Apple pie. Zebra apple tart.\nAn APPLE a day.", text(a).toString().trim());
            assertEquals("notes.rtf", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    /**
     * With matches at 0, 17 and 32, Next steps 0 → 17 → 32 → 0, wrapping after the last match.
     * Previous from the first match wraps back to 32. A query with no match shows a toast.
     */
    @Test
    public void searchHighlightsStepsWrapsAndReportsNoMatch() throws Exception {
        rtf_screen a = open(SAMPLE);
        search(a, "apple");
        assertHighlight(a, 0);
        click(a, R.id.btnNext);
        assertHighlight(a, 17);
        click(a, R.id.btnNext);
        click(a, R.id.btnNext);
        assertHighlight(a, 0);
        click(a, R.id.btnPrevious);
        assertHighlight(a, 32);
        search(a, "banana");
        assertEquals("No matches found", getTextOfLatestToast());
    }

    /**
     * In "aaaa", "AA" matches case-insensitively at 0 and 2 only, so matches never overlap and two
     * Next presses come back to 0. The 1,001 "x" sit at 5 + 2k. Previous from the first lands on k
     * = 999 at 2003, so at most 1,000 matches are kept. A whitespace-only query highlights
     * nothing.
     */
    @Test
    public void searchMatchRules() throws Exception {
        rtf_screen a = open("aaaa " + "x ".repeat(1001));
        search(a, "AA");
        click(a, R.id.btnNext);
        assertHighlight(a, 2);
        click(a, R.id.btnNext);
        assertHighlight(a, 0);
        search(a, "x");
        click(a, R.id.btnPrevious);
        assertHighlight(a, 5 + 2 * 999); // capped at 1,000
        search(a, "  ");
        assertHighlight(a, -1);
        click(a, R.id.closeSearchButton);
        assertEquals(View.GONE, a.findViewById(R.id.searchEditText).getVisibility());
    }

    /**
     * Listen speaks the whole trimmed text and becomes a pause button. A range callback for
     * "rtf_document_0" at 11 records the position, so resume speaks from "Zebra" on. Stop resets
     * the button, and the next Listen starts from the beginning.
     */
    @Test
    public void listenSpeaksPausesResumesAndStopResets() throws Exception {
        rtf_screen a = open(SAMPLE);
        TextToSpeech tts = initSpeech(a, TextToSpeech.SUCCESS);
        View listen = a.findViewById(R.id.listenButton), stop = a.findViewById(R.id.stopListenButton);
        listen.performClick();
        String spoken = shadowOf(tts).getLastSpokenText();
        assertEquals(text(a).toString().trim(), spoken);
        assertEquals(a.getString(R.string.pause_listening), listen.getContentDescription());
        assertEquals(View.VISIBLE, stop.getVisibility());

        shadowOf(tts).getUtteranceProgressListener().onRangeStart("rtf_document_0", 11, 16, 0);
        listen.performClick();
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(a.getString(R.string.resume_listening), listen.getContentDescription());
        listen.performClick();
        assertEquals(spoken.substring(11), shadowOf(tts).getLastSpokenText());

        stop.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(a.getString(R.string.listen_to_document), listen.getContentDescription());
        assertEquals(View.GONE, stop.getVisibility());
        listen.performClick();
        assertEquals(spoken, shadowOf(tts).getLastSpokenText());
    }

    /**
     * Listen says speech is not ready before the engine's init and not supported after a failed
     * init. An empty document shows "File is empty", disables the PDF menu and has nothing to
     * read.
     */
    @Test
    public void listenExplainsWhyItCannotSpeak() throws Exception {
        rtf_screen a = open(SAMPLE);
        click(a, R.id.listenButton);
        assertEquals(a.getString(R.string.speech_not_ready), getTextOfLatestToast());
        initSpeech(a, TextToSpeech.ERROR);
        click(a, R.id.listenButton);
        assertEquals(a.getString(R.string.speech_not_supported), getTextOfLatestToast());

        rtf_screen empty = open("");
        assertEquals("File is empty", text(empty).toString());
        assertFalse(empty.findViewById(R.id.pdfMenuButton).isEnabled());
        initSpeech(empty, TextToSpeech.SUCCESS);
        click(empty, R.id.listenButton);
        assertEquals(empty.getString(R.string.nothing_to_read), getTextOfLatestToast());
    }

    /**
     * Saving goes offer dialog → reward → document picker → write, with the PDF written off the
     * main thread after the result arrives. That is why drain must run before the toast and the
     * file are checked.
     */
    @Test
    public void saveAsPdfAfterRewardWritesChosenFile() throws Exception {
        Host.network(true);
        rtf_screen a = open(SAMPLE);
        AlertDialog offer = pdfAction(a, R.id.savePdfButton);
        assertEquals(a.getString(R.string.pdf_reward_message, a.getString(R.string.save_as_pdf)), message(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("application/pdf", request.intent.getType());
        assertEquals("notes.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The picker returns a content URI.
        File out = new File(Environment.getExternalStorageDirectory(), "chosen.pdf");
        // The shadow resolver maps the picked content URI onto a real file, so the written bytes
        // can be read back.
        Uri chosen = Uri.parse("content://docs/chosen.pdf");
        shadowOf(a.getContentResolver()).registerOutputStream(chosen, new FileOutputStream(out));
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        drain(a);
        assertEquals(a.getString(R.string.pdf_saved), getTextOfLatestToast());
        assertPdfWithText(out);
    }

    /**
     * Sharing writes notes.pdf under the cache's shared_pdfs folder. It sends the file through a
     * chooser as a stream whose authority is the package name plus ".provider".
     */
    @Test
    public void shareAsPdfAfterRewardStartsChooserWithPdfStream() throws Exception {
        Host.network(true);
        rtf_screen a = open(SAMPLE);
        pdfAction(a, R.id.sharePdfButton).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        drain(a);

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertNotNull("toast " + getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals(app.getPackageName() + ".provider",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertPdfWithText(new File(app.getCacheDir(), "shared_pdfs/notes.pdf"));
    }

    /**
     * Without a validated network, the PDF action still opens a dialog, but it shows the
     * no-internet message instead of the reward offer.
     */
    @Test
    public void pdfWithoutValidatedNetworkShowsNoInternet() throws Exception {
        Host.network(false);
        rtf_screen a = open(SAMPLE);
        assertEquals(a.getString(R.string.no_internet_pdf_message), message(pdfAction(a, R.id.savePdfButton)));
    }

    @Test
    public void fileOverFiveMbShowsSizeError() throws Exception {
        rtf_screen a = open(fromList(sized("big.rtf", FIVE_MB + 1).getPath()));
        assertEquals("Error parsing RTF file: RTF file is larger than 5 MB", text(a).toString());
    }

    @Test
    public void readerTakesExactlyFiveMbAndReportsOpenFailure() throws Exception {
        // A 5 MB file holds 5,242,880 − 8 letters after the 8 bytes of "{\rtf1 " and "}", and
        // every one of them comes back. A missing file yields an error string rather than an
        // exception. A path that does not exist shows "No RTF file was provided".
        assertEquals(FIVE_MB - 8, RtfFileReader.readRtfFile(app, Uri.fromFile(sized("limit.rtf", FIVE_MB))).length());
        assertTrue(RtfFileReader.readRtfFile(app, Uri.fromFile(new File(app.getCacheDir(), "missing.rtf")))
                .startsWith("Error parsing RTF file: "));
        assertEquals("No RTF file was provided",
                text(open(fromList("/nowhere.rtf"))).toString());
    }

    @Test
    public void textOverThresholdOpensInLargeView() throws Exception {
        // 80,000 copies of "word " make 400,000 characters. That is enough for the screen to swap
        // the scroll view for the recycler view and hide search.
        rtf_screen a = open("word ".repeat(80_000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.largeTextRecyclerView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.nestedScrollView).getVisibility());
        assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
    }

    private static File write(String name, String rtf) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // US-ASCII gives one byte per character, which sized relies on for an exact file length.
        Files.write(file.toPath(), rtf.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    private static File rtfFile(String body) throws Exception {
        return write("notes.rtf", "{\\rtf1\\ansi{\\fonttbl\\f0 Arial;}\\f0\\fs24 " + body + "}");
    }

    /** "{\rtf1 aaa…}" of exactly the given size in bytes. */
    private static File sized(String name, int bytes) throws Exception {
        // 7 bytes of "{\rtf1 ", plus bytes − 8 letters, plus "}" add up to bytes; for example,
        // 5,242,880 for FIVE_MB.
        return write(name, "{\\rtf1 " + "a".repeat(bytes - 8) + "}");
    }

    private rtf_screen open(String body) throws Exception {
        return open(fromList(rtfFile(body).getPath()));
    }

    private Intent fromList(String path) {
        return new Intent(app, rtf_screen.class).putExtra("file_path", path);
    }

    private rtf_screen open(Intent intent) throws Exception {
        // setup runs the lifecycle up to a visible activity, but the file is parsed on the
        // executor, so drain is still needed before the text is set.
        rtf_screen a = Robolectric.buildActivity(rtf_screen.class, intent).setup().get();
        drain(a);
        return a;
    }

    /** Waits for the worker thread, then runs what it posted. */
    private void drain(rtf_screen a) throws Exception {
        ((ExecutorService) getField(a, "executor")).submit(() -> {}).get(60, TimeUnit.SECONDS);
        idle();
    }

    /** Starts the engine as the host would. */
    private static TextToSpeech initSpeech(rtf_screen a, int status) throws Exception {
        // Marks the device locale as available in the shadow engine, so a language check against
        // that locale succeeds after init.
        ShadowTextToSpeech.addLanguageAvailability(a.getResources().getConfiguration().getLocales().get(0));
        TextToSpeech tts = (TextToSpeech) getField(a, "textToSpeech");
        // Calls the init listener the screen registered, with the given status, as the engine
        // would once started.
        shadowOf(tts).getOnInitListener().onInit(status);
        return tts;
    }

    private static void click(rtf_screen a, int id) {
        a.findViewById(id).performClick();
    }

    private AlertDialog pdfAction(rtf_screen a, int button) {
        click(a, R.id.pdfMenuButton);
        click(a, button);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void search(rtf_screen a, String query) {
        // clickMenuItem returns false when the item is not handled, so a hidden search item fails
        // here.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_search));
        EditText field = a.findViewById(R.id.searchEditText);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static CharSequence text(rtf_screen a) {
        return ((TextView) a.findViewById(R.id.textView)).getText();
    }

    /** start -1: none. */
    private static void assertHighlight(rtf_screen a, int start) {
        Spanned text = (Spanned) text(a);
        // Exactly one BackgroundColorSpan must exist, so moving to a match has to remove the old
        // highlight; a negative start expects none.
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(start < 0 ? 0 : 1, spans.length);
        if (start >= 0) assertEquals(start, text.getSpanStart(spans[0]));
    }

    /** A PDF holding "Zebra", raw or deflated. */
    private static void assertPdfWithText(File pdf) throws Exception {
        byte[] data = Files.readAllBytes(pdf.toPath());
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets into data.
        String raw = new String(data, StandardCharsets.ISO_8859_1);
        assertTrue(raw.startsWith("%PDF"));
        StringBuilder all = new StringBuilder(raw);
        // Every "stream" keyword, including the one inside "endstream", is tried as the start of
        // deflated data. Tries that are not deflate data throw and are skipped.
        for (int at = raw.indexOf("stream"); at >= 0; at = raw.indexOf("stream", at + 6)) {
            // Data begins after "stream\r\n" (8 chars) or "stream\n" (7 chars).
            int start = raw.charAt(at + 6) == '\r' ? at + 8 : at + 7;
            Inflater inflater = new Inflater();
            inflater.setInput(data, start, data.length - start);
            byte[] buf = new byte[1 << 16];
            try { // a plain stream is already in raw
                all.append(new String(buf, 0, inflater.inflate(buf), StandardCharsets.ISO_8859_1));
            } catch (Exception notDeflated) { }
        }
        assertTrue("PDF does not hold the text", all.toString().contains("Zebra"));
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object getField(rtf_screen a, String name) throws Exception {
        return field(rtf_screen.class, name).get(a);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
