/*
 * Opens one text source, reads it whole on a background thread, decodes it as UTF-8 and hands the
 * prepared text to LargeTextAdapter on the UI thread. A banner is added only when the file holds
 * real text. The up button and Back both end through YandexAdManager.finishReadingSession, and
 * onDestroy removes the banner and stops the executor. The nested PdfTextRenderer is a separate
 * static tool: it lays text out into PDF pages in memory, numbers the objects, builds the
 * cross-reference table from recorded byte offsets and writes the finished file to a stream.
 */
package com.calnodor.viewer.file.txt.format.TxtReader;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.Premission.EdgeToEdgeHelper;
import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.yandex.YandexAdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows one text file, given as the "file_path" extra or the intent's data, through
 * LargeTextAdapter, so long files stay cheap to display.
 */
public class TxtReader extends AppCompatActivity {

    /**
     * One worker thread, used for the single read that onCreate starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressBar progressBar;
    private LargeTextAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txt_reader);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Without an item animator, swapping in the prepared text redraws at once, with no change
        // animations.
        recyclerView.setItemAnimator(null);
        adapter = new LargeTextAdapter();
        recyclerView.setAdapter(adapter);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("file_path");
        // A "file_path" extra takes priority over the intent's data. It becomes a file: Uri, so
        // both routes share the ContentResolver read below.
        Uri uri = filePath != null ? Uri.fromFile(new File(filePath)) : intent.getData();
        if (uri == null) {
            progressBar.setVisibility(View.GONE);
            adapter.setText("No text file was provided");
            return;
        }
        setTitle(fileName(uri));
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            String text;
            boolean ok = true;
            // The whole file is held in memory. It is copied in 64 KiB reads into a growing buffer
            // and decoded once at the end, so a multi-byte UTF-8 character split between two reads
            // still decodes whole. Malformed bytes become replacement characters rather than an
            // error.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("No stream");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                text = bytes.toString(StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                text = "Could not read this file";
                ok = false;
            }
            // A readable but empty file shows "File is empty". hasText is false for it and for
            // text made only of whitespace.
            String shown = ok && text.isEmpty() ? "File is empty" : text;
            boolean hasText = ok && !text.trim().isEmpty();
            // Chunking a long text is done here too, off the main thread.
            LargeTextAdapter.PreparedText prepared = LargeTextAdapter.prepare(shown);
            runOnUiThread(() -> {
                // The read can finish after the user has left; in that case the views are left
                // alone.
                if (isFinishing() || isDestroyed()) return;
                progressBar.setVisibility(View.GONE);
                adapter.setPreparedText(prepared);
                if (hasText) YandexAdManager.attachBanner(this, findViewById(R.id.bannerContainer));
            });
        });
    }

    private String fileName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (Exception ignored) {
            }
        }
        return uri.getLastPathSegment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            YandexAdManager.finishReadingSession(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling and goes through the same finishReadingSession call as
        // the up button.
        YandexAdManager.finishReadingSession(this);
    }

    @Override
    protected void onDestroy() {
        YandexAdManager.destroyBanner(this);
        // Interrupts a read that is still running; its UI callback is then dropped by the
        // isFinishing check.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Writes text as a plain PDF 1.4 on A4 pages in the base font Courier (every glyph 0.6 em
     * wide), title in Courier-Bold on the first page. Lines wrap at spaces, or hard at the page
     * width, and a character outside WinAnsiEncoding becomes '?'.
     */
    public static final class PdfTextRenderer {
        /**
         * All values are in PDF points (1/72 inch): 595 × 842 is A4, and text starts 50 pt from
         * the left edge and never goes lower than 50 pt from the bottom.
         */
        static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 50;
        /**
         * Leading is the drop from one baseline to the next: 14 pt for 11 pt body text, 20 pt for
         * the 16 pt title.
         */
        static final int BODY_SIZE = 11, BODY_LEADING = 14, TITLE_SIZE = 16, TITLE_LEADING = 20;
        /** 495 pt of line / 6.6 pt a glyph = 75 characters; the title takes 51. */
        static final int BODY_CHARS = (PAGE_WIDTH - 2 * MARGIN) * 1000 / (600 * BODY_SIZE);
        static final int TITLE_CHARS = (PAGE_WIDTH - 2 * MARGIN) * 1000 / (600 * TITLE_SIZE);
        /** WinAnsiEncoding's codes 0x80 to 0x9F; U+FFFD marks the unused ones. */
        private static final String WIN_ANSI_80 = "\u20AC\uFFFD\u201A\u0192\u201E\u2026\u2020\u2021"
                + "\u02C6\u2030\u0160\u2039\u0152\uFFFD\u017D\uFFFD\uFFFD\u2018\u2019\u201C\u201D"
                + "\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\uFFFD\u017E\u0178";

        private PdfTextRenderer() {
        }

        /**
         * Lays out all pages first, then serializes them. Without a title, the first baseline is
         * one leading below the top margin, so body lines fall at 778, 764 and so on down to 50,
         * which gives 53 lines a page; later pages start again at 778. A title takes 20 pt per
         * line plus a 10 pt gap before the body.
         */
        public static void render(String text, String title, OutputStream out) throws IOException {
            List<StringBuilder> pages = new ArrayList<>();
            StringBuilder page = new StringBuilder();
            pages.add(page);
            int y = PAGE_HEIGHT - MARGIN;
            // An empty or blank title writes no heading, and the body starts at the top of the
            // page.
            String heading = toWinAnsi(title == null ? "" : title).trim();
            if (!heading.isEmpty()) {
                for (String line : wrap(heading, TITLE_CHARS)) {
                    y -= TITLE_LEADING;
                    showLine(page, "F2", TITLE_SIZE, y, line);
                }
                y -= TITLE_LEADING / 2;
            }
            for (String line : wrap(toWinAnsi(text == null ? "" : text), BODY_CHARS)) {
                y -= BODY_LEADING;
                // The check comes after the drop, so a line can land at y = 50 but never below it.
                // The new page's first line is placed at 778 in the same step.
                if (y < MARGIN) {
                    page = new StringBuilder();
                    pages.add(page);
                    y = PAGE_HEIGHT - MARGIN - BODY_LEADING;
                }
                // An empty line still uses one leading, which keeps blank lines of the text as
                // vertical gaps.
                if (!line.isEmpty()) showLine(page, "F1", BODY_SIZE, y, line);
            }

            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            // The second line is a comment made of bytes above 127, the customary sign to tools
            // that the file holds binary data.
            write(pdf, "%PDF-1.4\n%\u00E2\u00E3\u00CF\u00D3\n");
            StringBuilder kids = new StringBuilder();
            // Object numbers follow write order: 1 is the catalog, 2 the page tree, 3 and 4 the
            // fonts, then page i is 5 + 2i and its content stream 6 + 2i. With two pages, Kids is
            // [5 0 R 7 0 R ]. The addObject calls below must keep this order.
            for (int i = 0; i < pages.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
            addObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
            // MediaBox and the font resources are set once on the page tree and inherited by every
            // page.
            addObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size()
                    + " /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "]"
                    + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> >>");
            addObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");
            addObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Courier-Bold /Encoding /WinAnsiEncoding >>");
            for (int i = 0; i < pages.size(); i++) {
                String content = pages.get(i).toString();
                addObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /Contents " + (6 + 2 * i) + " 0 R >>");
                // Length counts characters. This equals the byte count, because after toWinAnsi
                // every character is below 256 and write emits one byte per character.
                addObject(pdf, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
            }
            // startxref must point at the "xref" keyword, so this offset is taken before the table
            // is written.
            int xref = pdf.size();
            // Entry 0 is the required free entry, followed by one 20-byte entry per object in
            // object order; index i of offsets holds object i + 1.
            StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
            tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            write(pdf, tail.toString());
            // The whole file is built in memory first so that every offset is known. The caller's
            // stream is flushed but not closed.
            pdf.writeTo(out);
            out.flush();
        }

        /** One char per code point: Latin-1's printable range as is, WinAnsi's extras mapped, others '?'. */
        private static String toWinAnsi(String text) {
            StringBuilder sb = new StringBuilder(text.length());
            // Line ends are unified to "\n" and tabs become four spaces before mapping, so wrap
            // sees only "\n" breaks and counts one column per character.
            text.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ").codePoints().forEach(cp -> {
                // U+FFFD is excluded because it fills the unused slots of WIN_ANSI_80; without
                // this check it would map to 0x81. Example: U+2026 sits at index 5 and becomes
                // 0x85.
                int extra = cp == 0xFFFD ? -1 : WIN_ANSI_80.indexOf(cp);
                // Other control characters, 0x7F to 0x9F, and any code point above 0xFF that is
                // missing from the table (one beyond the BMP included) each become a single '?'.
                if (cp == '\n' || (cp >= 0x20 && cp < 0x7F) || (cp >= 0xA0 && cp <= 0xFF)) sb.append((char) cp);
                else if (extra >= 0) sb.append((char) (0x80 + extra));
                else sb.append('?');
            });
            return sb.toString();
        }

        /** Breaks each paragraph at the last space that fits, or hard at width; the break space is dropped. */
        static List<String> wrap(String text, int width) {
            List<String> lines = new ArrayList<>();
            // split drops trailing empty strings, so blank lines at the very end are lost while
            // inner ones stay as empty lines. Empty text yields one empty line.
            for (String rest : text.split("\n")) {
                while (rest.length() > width) {
                    // Example, width 10: "hello world again" breaks at the space at index 5,
                    // giving "hello", then "world", then "again". A cut of 0 or less means no
                    // usable space, so the line is cut hard at width.
                    int cut = rest.lastIndexOf(' ', width);
                    if (cut <= 0) cut = width;
                    lines.add(rest.substring(0, cut));
                    // Only the space used for the break is skipped; a hard cut keeps every
                    // character.
                    rest = rest.substring(rest.charAt(cut) == ' ' ? cut + 1 : cut);
                }
                lines.add(rest);
            }
            return lines;
        }

        private static void showLine(StringBuilder page, String font, int size, int y, String line) {
            // Each line is its own BT/ET block, so Td moves from the origin to (50, y) rather than
            // from the previous line. Backslashes are escaped before parentheses; the other order
            // would double the backslashes just added.
            page.append("BT /").append(font).append(' ').append(size).append(" Tf ").append(MARGIN)
                    .append(' ').append(y).append(" Td (")
                    .append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj ET\n");
        }

        private static void addObject(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
            // The offset is recorded before writing, and the object number is the list size after
            // the add, so the nth object written is numbered n.
            offsets.add(pdf.size());
            write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
        }

        private static void write(ByteArrayOutputStream pdf, String s) {
            // ISO-8859-1 writes one byte per character for characters below 256, which is all that
            // render's output contains.
            byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
            pdf.write(bytes, 0, bytes.length);
        }
    }
}
