/*
 * Drives the document viewer activity under Robolectric. Each test writes a file to emulated
 * external storage and opens the viewer, either by a file path extra or by a view intent. It then
 * waits until the list has rows or a toast has appeared, and inspects individual RecyclerView
 * rows. Helpers lay the list out in a 20000-pixel square so every position has a bound view, then
 * read that row's text spans, table cells or picture. The tests cover styled .docx and .doc
 * content, search stepping, pinch zoom, the single-view renderer, saving and sharing a PDF after
 * an ad dialog, and the error toasts for oversized, missing and damaged files.
 */
package com.calnodor.viewer.file.txt.format.docReader;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.*;

import com.calnodor.viewer.file.txt.format.Host;
import com.calnodor.viewer.file.txt.format.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DocViewerTest {
    /**
     * Replaced by each call to open; the first test destroys the activity through it to check what
     * happens to the picture bitmap.
     */
    private ActivityController<doc_Viewer> controller;

    private File file(String name, byte[] bytes) throws IOException {
        // Writes under the emulated external storage root, overwriting any file of the same name,
        // so a test can open it by path or by file URI.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A path as from the Word list, or an intent. */
    private doc_Viewer open(Object pathOrIntent) throws InterruptedException {
        // Anything that is not an Intent becomes the file_path extra through toString, so both a
        // File and a String path work; an Intent such as ACTION_VIEW with a file URI is passed
        // unchanged.
        Intent intent = pathOrIntent instanceof Intent ? (Intent) pathOrIntent
                : new Intent(RuntimeEnvironment.getApplication(), doc_Viewer.class).putExtra("file_path", pathOrIntent.toString());
        controller = Robolectric.buildActivity(doc_Viewer.class, intent).setup();
        RecyclerView rv = controller.get().findViewById(R.id.recyclerView);
        // Loading does not finish inside setup, so this returns once the adapter holds an item, or
        // once any toast exists, which is how the error cases end with no rows.
        Host.waitFor(() -> rv.getAdapter().getItemCount() > 0 || ShadowToast.getLatestToast() != null);
        return controller.get();
    }

    private doc_Viewer openGarden() throws Exception {
        // The file is named garden.docx, and the PDF test expects garden.pdf from that name.
        return open(file("garden.docx", WordFixtures.docx()));
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // An exact 20000-pixel spec for both width and height makes the list big enough to bind
        // every row of the short fixture, so findViewHolderForAdapterPosition finds rows beyond
        // the first screen instead of returning null.
        int tall = 20000 | View.MeasureSpec.EXACTLY;
        rv.measure(tall, tall);
        rv.layout(0, 0, 20000, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Spanned text(Activity a, int position) {
        // Paragraph rows are TextViews holding Spanned text; a ClassCastException here means the
        // row at that position is not a paragraph row.
        return (Spanned) ((TextView) row(a, position)).getText();
    }

    private static String cells(Activity a, int position) {
        // A table row is a ViewGroup whose first child is the TableLayout. Each cell's text is
        // followed by a space and each table row by a slash, so the fixture's 2 by 3 table reads
        // "Plant Rows Seeds /Carrots 4 120 /".
        TableLayout table = (TableLayout) ((ViewGroup) row(a, position)).getChildAt(0);
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < table.getChildCount(); r++, b.append('/')) {
            TableRow cells = (TableRow) table.getChildAt(r);
            for (int c = 0; c < cells.getChildCount(); c++) b.append(((TextView) cells.getChildAt(c)).getText()).append(' ');
        }
        return b.toString();
    }

    private static <T> T spanAt(Spanned s, String word, Class<T> type) {
        // Takes the first occurrence of the word and the first span of that type overlapping it,
        // then asserts that the span starts exactly at the word, so a span begun on an earlier
        // neighbour fails. A missing word or missing span makes the [0] index throw.
        int at = s.toString().indexOf(word);
        T span = s.getSpans(at, at + word.length(), type)[0];
        assertEquals(word, at, s.getSpanStart(span));
        return span;
    }

    @Test
    public void docxShowsHeadingListsTableAndPictureInOrderWithStyles() throws Exception {
        doc_Viewer a = openGarden();
        assertEquals(Typeface.BOLD, spanAt(text(a, 0), "Garden Notes", StyleSpan.class).getStyle());
        // The fixture heading is 20 pt, and the expected size change is 20/11, about 1.82, so the
        // span is expected relative to 11 pt body text.
        assertEquals(20 / 11f, spanAt(text(a, 0), "Garden Notes", RelativeSizeSpan.class).getSizeChange(), 0.01f);
        Spanned styled = text(a, 1);
        assertEquals(Typeface.ITALIC, spanAt(styled, "italic", StyleSpan.class).getStyle());
        spanAt(styled, "under", UnderlineSpan.class);
        assertEquals(0xFFFF0000, spanAt(styled, "red", ForegroundColorSpan.class).getForegroundColor());
        // Each paragraph is its own row: bullet items carry the bullet mark, and decimal items are
        // counted from 1 within their own list.
        assertEquals("• Water daily|• Weed weekly|1. Dig the bed|2. Sow the seeds",
                String.join("|", text(a, 2), text(a, 3), text(a, 4), text(a, 5)));
        assertEquals("Plant Rows Seeds /Carrots 4 120 /", cells(a, 6));
        // Row 7 is the picture; its bitmap is kept to be checked after the activity is destroyed.
        Bitmap picture = ((BitmapDrawable) ((ImageView) row(a, 7)).getDrawable()).getBitmap();
        // Harvest belongs to a separate numbering made by a later list call, so it is numbered 1
        // again, not 3.
        assertEquals("1. Harvest", text(a, 8).toString());
        controller.destroy();
        // Destroying the activity is expected to recycle the decoded picture bitmap.
        assertTrue(picture.isRecycled());
    }

    @Test
    public void docFromAnotherAppShowsStyledTextAndTable() throws Exception {
        // styled.doc is a test resource in the binary Word format, copied to storage so that a
        // file URI can point at it.
        File doc = file("notes.doc", getClass().getResourceAsStream("/docReader/styled.doc").readAllBytes());
        doc_Viewer a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)));
        // With no path extra, the action bar title is expected to be the URI's file name.
        assertEquals("notes.doc", a.getSupportActionBar().getTitle());
        assertEquals(Typeface.BOLD, spanAt(text(a, 0), "Garden", StyleSpan.class).getStyle());
        assertEquals(0xFFFF0000, spanAt(text(a, 1), "red", ForegroundColorSpan.class).getForegroundColor());
        // This .doc's table has two columns, so each table row contributes two cells before its
        // slash.
        assertEquals("Plant Rows /Carrots 4 /", cells(a, 6));
    }

    @Test
    public void searchStepsThroughMatchesAndSaysWhenThereAreNone() throws Exception {
        doc_Viewer a = openGarden();
        List<Integer> scrolledTo = new ArrayList<>();
        ((RecyclerView) a.findViewById(R.id.recyclerView)).setLayoutManager(new LinearLayoutManager(a) {
            @Override public void smoothScrollToPosition(RecyclerView rv, RecyclerView.State s, int position) {
                scrolledTo.add(position);
            }
        });
        shadowOf(a).clickMenuItem(R.id.action_search);
        TextView search = a.findViewById(R.id.searchEditText);
        // Upper-case SEED is expected to match the lower-case text, so matching ignores case.
        search.setText("SEED");
        // Advances the main looper 300 ms so that work posted with a delay after the text change
        // runs before spans are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        spanAt(text(a, 5), "seed", BackgroundColorSpan.class);
        a.findViewById(R.id.btnNext).performClick();
        a.findViewById(R.id.btnNext).performClick();
        a.findViewById(R.id.btnPrevious).performClick();
        // The matches are row 5 ("Sow the seeds") and row 6 (the table's "Seeds"). The search
        // itself scrolls to 5, next goes to 6, next wraps to 5, and previous wraps back to 6.
        assertEquals("[5, 6, 5, 6]", scrolledTo.toString());
        search.setText("pumpkin");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // A query with no match in any row reports it by toast.
        assertEquals("No matches found", ShadowToast.getTextOfLatestToast());
    }

    private static void touch(Activity a, int action, int fingers, float span, long time) {
        // Builds one event with fingers pointers on the x axis around 500: pointer 0 at 500 -
        // span/2 and the others at 500 + span/2. A span of 200 therefore puts two fingers at 400
        // and 600. y stays 0 and the down time is 0.
        PointerProperties[] props = new PointerProperties[fingers];
        PointerCoords[] coords = new PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = 500 + (i == 0 ? -span : span) / 2;
        }
        a.dispatchTouchEvent(obtain(0, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** The text grows by what the pinch adds from where it starts to scale, from the size shown. */
    @Test
    public void pinchOutEnlargesTheTextFromItsShownSize() throws Exception {
        doc_Viewer a = openGarden();
        float before = ((TextView) row(a, 1)).getTextSize();
        // Pointer index 1 placed in the action's pointer-index bits marks the second finger as the
        // one going down or up.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(a, ACTION_DOWN, 1, 200, 0);
        touch(a, ACTION_POINTER_DOWN | second, 2, 200, 10);
        // The finger distance grows 200, 240, 300, 360. The expected factor of 1.5 is 360/240,
        // measured from the first move rather than from the 200 at the second finger's down.
        touch(a, ACTION_MOVE, 2, 240, 30);
        touch(a, ACTION_MOVE, 2, 300, 50);
        touch(a, ACTION_MOVE, 2, 360, 70);
        touch(a, ACTION_POINTER_UP | second, 2, 360, 90);
        touch(a, ACTION_UP, 1, 360, 100);
        // Lets any resize work posted during the gesture run before the row is measured again.
        shadowOf(getMainLooper()).idle();
        assertEquals(before * 1.5f, ((TextView) row(a, 1)).getTextSize(), 0.5f);
    }

    /** The single-view renderer: a red run shows red, and 11 pt body text is neither bold nor coloured. */
    @Test
    public void wordDocumentViewerKeepsColoursAndBoldsOnlyLargeText() throws Exception {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        try (InputStream in = getClass().getResourceAsStream("/docReader/styled.doc")) {
            // Renders the whole .doc into a single TextView rather than into the list.
            new WordDocumentViewer(view.getContext()).displayWordDocument(in, view);
        }
        Spanned s = (Spanned) view.getText();
        assertEquals(Typeface.BOLD, spanAt(s, "Garden Notes", StyleSpan.class).getStyle());
        assertEquals(0xFFFF0000, spanAt(s, "red", ForegroundColorSpan.class).getForegroundColor());
        int plain = s.toString().indexOf("Plain");
        // No CharacterStyle of any kind may overlap the five letters of Plain: no bold, colour,
        // size or underline.
        assertEquals(0, s.getSpans(plain, plain + 5, CharacterStyle.class).length);
    }

    private static void watchAd() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void assertPdf(byte[] pdf) {
        // ISO-8859-1 maps each byte to exactly one char, so the header and any text stored
        // uncompressed can be searched as strings. The loop expects the heading, a list item and
        // two table cells to appear literally.
        String text = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        for (String part : new String[] {"Garden Notes", "Sow the seeds", "Carrots", "120"}) {
            assertTrue(part, text.contains(part));
        }
    }

    @Test
    public void saveAndShareAsPdfAfterTheRewardedAd() throws Exception {
        Host.network(true);
        doc_Viewer a = openGarden();

        a.findViewById(R.id.pdfMenuButton).performClick();
        a.findViewById(R.id.savePdfButton).performClick();
        watchAd();
        // Saving asks for a target with ACTION_CREATE_DOCUMENT, titled with .pdf in place of
        // .docx.
        Intent save = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("garden.pdf", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://picked/garden.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Plays the document picker: bytes written to this content URI are captured in memory once
        // it comes back as the result.
        shadowOf(a.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        // The PDF is written after the result returns, so the test waits for the confirmation
        // toast before reading the bytes.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.pdf_saved), ShadowToast.getTextOfLatestToast());
        assertPdf(saved.toByteArray());

        a.findViewById(R.id.pdfMenuButton).performClick();
        a.findViewById(R.id.sharePdfButton).performClick();
        watchAd();
        // The chooser is started only after the PDF is written, so the test waits for it to
        // appear.
        Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals("garden.pdf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Sharing writes the file to shared_pdfs under the cache directory, and the sent stream
        // URI ends in the same name.
        assertPdf(Files.readAllBytes(new File(a.getCacheDir(), "shared_pdfs/garden.pdf").toPath()));
    }

    @Test
    public void oversizedMissingAndDamagedFilesEachShowTheirMessage() throws Exception {
        // 20 × 1024 × 1024 + 1 = 20971521 bytes, one byte over the limit; the activity is expected
        // to finish.
        File big = file("big.docx", new byte[20 * 1024 * 1024 + 1]);
        assertTrue(open(big).isFinishing());
        assertEquals("Error: Document is larger than 20 MB", ShadowToast.getTextOfLatestToast());
        // Appending .gone gives a path that was never written.
        assertTrue(open(big + ".gone").isFinishing());
        assertEquals("Error: File not found", ShadowToast.getTextOfLatestToast());
        // The content starts with the zip signature but is not a valid archive; only the message's
        // prefix is checked.
        open(file("broken.docx", "PK\3\4 not really a zip".getBytes()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open document: "));
    }
}
