/*
 * Opens a Word document given either as a "file_path" extra or as the intent's data Uri, checks it
 * against a 20 MB cap, and parses it on a single-thread executor into a list of paragraph, table
 * and image items that a RecyclerView adapter displays. That shared contentList drives everything
 * else: debounced search scans it for matching positions, pinch zoom resizes its text through the
 * adapter, and the PDF save and share actions flatten it to plain text and render it on the same
 * executor. Work started on the executor reports back through runOnUiThread and checks isFinishing
 * or isDestroyed first. onDestroy cancels pending searches and the parse task, and shuts the
 * executor down.
 */
package com.calnodor.viewer.file.txt.format.docReader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.Premission.EdgeToEdgeHelper;
import com.calnodor.viewer.file.txt.format.TxtReader.TxtReader;
import com.calnodor.viewer.file.txt.format.yandex.YandexAdManager;
import com.calnodor.viewer.file.txt.format.yandex.YandexRewardedManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class doc_Viewer extends AppCompatActivity {
    /**
     * The cap is 20 × 1024 × 1024 = 20,971,520 bytes. It is checked up front against the file
     * length or the provider's declared size, and again while reading through LimitedInputStream.
     */
    private static final long MAX_DOCUMENT_BYTES = 20L * 1024L * 1024L;

    /**
     * Parsing and both PDF jobs share this one thread, so they run one after another and never in
     * parallel.
     */
    private final java.util.concurrent.ExecutorService documentExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Kept so onDestroy can cancel the parse with an interrupt.
     */
    private java.util.concurrent.Future<?> documentTask;
    /**
     * Used as the toolbar title when search closes, as the PDF title, and as the base of the
     * suggested PDF name.
     */
    private String currentFileName = "document.docx";
    /**
     * Registered when the field is initialised, so before the activity starts, as activity result
     * registration requires. A null Uri means the user cancelled the picker, and nothing is
     * written.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> savePdfLauncher =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.CreateDocument("application/pdf"),
                    uri -> { if (uri != null) exportPdfToUri(uri); });
    /**
     * Guards against starting a second export or share while one is running. It is also read by
     * updatePdfButtons to disable the buttons.
     */
    private boolean pdfExportInProgress;
    private boolean pdfMenuExpanded;
    private View savePdfButton;
    private View sharePdfButton;
    private View pdfMenuButton;

    private RecyclerView recyclerView;

    private android.widget.EditText searchEditText;
    private Runnable pendingSearch;
    private android.widget.ImageButton closeSearchButton;
    private android.widget.ImageButton nextButton;
    private android.widget.ImageButton previousButton;
    private Toolbar toolbar;
    private com.google.android.gms.ads.AdView adView;


    /**
     * The adapter is built over this list object, so it is only ever cleared and refilled, never
     * reassigned.
     */
    private List<Object> contentList = new ArrayList<>();
    private DocContentAdapter contentAdapter;
    private int currentTextSize = 16;
    private String searchQuery = "";

    /**
     * Posts on the main looper so debounced searches run on the UI thread, where the adapter and
     * views may be touched.
     */
    private final android.os.Handler searchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private ScaleGestureDetector scaleGestureDetector;
    // 1.6 × the base of 10 is the initial text size of 16, so the first pinch scales from it.
    private float scaleFactor = 1.6f;
    /**
     * Text size is always baseTextSize × scaleFactor, truncated to an int.
     */
    private int baseTextSize = 10;
    /**
     * While true, dispatchTouchEvent consumes events so the list does not scroll under a
     * two-finger gesture.
     */
    private boolean pinchGestureActive;
    /**
     * Adapter positions of matching items, in list order. currentSearchResult indexes into this
     * list, and -1 means nothing is selected.
     */
    private final List<Integer> searchResultPositions = new ArrayList<>();
    private int currentSearchResult = -1;

    /**
     * The search field's visibility is the only record of whether search mode is on.
     */
    private boolean isSearchVisible() {
        return searchEditText != null && searchEditText.getVisibility() == View.VISIBLE;
    }

    private void setToolbarTitle(String title) {
        if (toolbar == null) return;
        // Re-attaching the toolbar before setting the title makes it work even if the action bar
        // has not been set up yet.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.searchmenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {

        android.view.MenuItem searchItem = menu.findItem(R.id.action_search);
        // Hides the search icon while the search field is showing. Callers run
        // invalidateOptionsMenu after toggling so this runs again.
        if (searchItem != null) searchItem.setVisible(!isSearchVisible());
        return super.onPrepareOptionsMenu(menu);

    }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_search) {
            if (searchEditText == null) return true;

            // The same menu item both opens and closes search. Closing clears the text, which
            // through the TextWatcher also clears highlights and results after the debounce.
            if (isSearchVisible()) {
                searchEditText.setVisibility(View.GONE);
                searchEditText.setText("");
                View nextBtn = findViewById(R.id.btnNext);
                View prevBtn = findViewById(R.id.btnPrevious);
                if (nextBtn != null) nextBtn.setVisibility(View.GONE);
                if (prevBtn != null) prevBtn.setVisibility(View.GONE);
                if (closeSearchButton != null) closeSearchButton.setVisibility(View.GONE);
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(currentFileName);
            } else {
                searchEditText.setVisibility(View.VISIBLE);
                // The title is blanked so the search field has room in the toolbar. It is restored
                // from currentFileName when search closes.
                if (getSupportActionBar() != null) getSupportActionBar().setTitle("");
                searchEditText.requestFocus();
                showKeyboard(searchEditText);
                if (closeSearchButton != null) closeSearchButton.setVisibility(View.VISIBLE);
                if (nextButton != null) nextButton.setVisibility(View.VISIBLE);
                if (previousButton != null) previousButton.setVisibility(View.VISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            invalidateOptionsMenu();
            return true;
        }

        else if (itemId == android.R.id.home) {
            if (searchEditText != null) searchEditText.setVisibility(View.GONE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }

            // Goes through the overridden onBackPressed, so the up arrow behaves the same as the
            // back key.
            onBackPressed();

            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back ends the reading session through finishReadingSession instead of calling super, so
        // the default back handling does not run here.
        YandexAdManager.finishReadingSession(this);
    }

    /**
     * Compares without regard to case by lowercasing both sides with Locale.ROOT and trimming the
     * query. Image items are skipped, and every other item is matched against its toString(). An
     * empty or blank query only clears the previous results.
     */
    private void updateSearchResults(String query) {
        searchResultPositions.clear();
        currentSearchResult = -1;
        String normalizedQuery = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalizedQuery.isEmpty()) return;

        for (int i = 0; i < contentList.size(); i++) {
            Object item = contentList.get(i);
            if (item instanceof DocExtractorClass.ImageContent) continue;
            String searchableText = item == null ? "" : item.toString().toLowerCase(java.util.Locale.ROOT);
            if (searchableText.contains(normalizedQuery)) {
                searchResultPositions.add(i);
            }
        }
        if (searchResultPositions.isEmpty()) {
            Toast.makeText(this, "No matches found", Toast.LENGTH_SHORT).show();
        } else {
            // Starting from -1, a step of +1 lands on index 0, so the view jumps to the first
            // match.
            moveSearchResult(1);
        }
    }

    private void moveSearchResult(int direction) {
        if (searchResultPositions.isEmpty() || recyclerView == null) return;
        int size = searchResultPositions.size();
        // Adding size before the modulo keeps the result non-negative, because Java's % keeps the
        // sign of the left operand. For example, with 3 matches, stepping back from 0 gives (0 − 1
        // + 3) % 3 = 2, which wraps to the last match, and stepping forward from 2 gives 0.
        currentSearchResult = (currentSearchResult + direction + size) % size;
        recyclerView.smoothScrollToPosition(searchResultPositions.get(currentSearchResult));
    }

    private void showKeyboard(View view) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_viewer);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        savePdfButton = findViewById(R.id.savePdfButton);
        sharePdfButton = findViewById(R.id.sharePdfButton);
        pdfMenuButton = findViewById(R.id.pdfMenuButton);
        // The floating button opens and closes the save and share actions. Picking either one
        // collapses the menu again.
        pdfMenuButton.setOnClickListener(view -> togglePdfMenu());
        savePdfButton.setOnClickListener(view -> {
            togglePdfMenu();
            // The save runs only inside the callback passed to requestReward. It still checks that
            // content exists, because the list may have changed while the reward flow was showing.
            YandexRewardedManager.requestReward(this, R.string.save_as_pdf, () -> {
                if (!contentList.isEmpty()) {
                    YandexRewardedManager.prepareForExternalPdfAction();
                    savePdfLauncher.launch(pdfFileName());
                }
            });
        });
        sharePdfButton.setOnClickListener(view -> {
            togglePdfMenu();
            YandexRewardedManager.requestReward(this, R.string.share_as_pdf, this::sharePdf);
        });
        // At this point contentList is still empty, so all three PDF buttons start disabled until
        // displayContent enables them.
        updatePdfButtons();
        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: each keystroke cancels the previously posted search and schedules a
                // new one 250 ms later, so only the last text in a burst of typing is searched.
                // The runnable reads the searchQuery field when it runs, not when it was posted.
                searchQuery = s.toString();
                if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
                pendingSearch = () -> {
                    if (contentAdapter == null || isFinishing() || isDestroyed()) return;
                    contentAdapter.setSearchQuery(searchQuery);
                    updateSearchResults(searchQuery);
                };
                searchHandler.postDelayed(pendingSearch, 250);
            }
            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });
        closeSearchButton = findViewById(R.id.closeSearchButton);
        nextButton = findViewById(R.id.btnNext);
        previousButton = findViewById(R.id.btnPrevious);
        nextButton.setOnClickListener(v -> moveSearchResult(1));
        previousButton.setOnClickListener(v -> moveSearchResult(-1));
        if (searchEditText != null) {
            searchEditText.setVisibility(View.GONE);
        }
        if (closeSearchButton != null) {
            // Mirrors the close branch of the search menu item, then invalidates the menu so the
            // search icon shows again.
            closeSearchButton.setOnClickListener(v -> {
                searchEditText.setText("");
                searchEditText.setVisibility(View.GONE);
                closeSearchButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.GONE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(currentFileName);
                }
                invalidateOptionsMenu();
            });

        }
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));
        // The adapter must exist before extraction starts, because displayContent calls
        // notifyDataSetChanged on it.
        initializeViews();
        setupViews();
        // Rewarded ads load early so that one can be ready when a PDF action is tapped.
        YandexRewardedManager.load(this);

        Uri uri = getIntent().getData();
        String filePath = getIntent().getStringExtra("file_path");

        try {


            String fileName = null;
            if (filePath != null) {
                File sourceFile = new File(filePath);
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    throw new IOException("File not found");
                }
                if (sourceFile.length() > MAX_DOCUMENT_BYTES) {
                    throw new IOException("Document is larger than 20 MB");
                }
                uri = Uri.fromFile(sourceFile);
                fileName = sourceFile.getName();
            } else if (uri == null) {
                Toast.makeText(this, "No file provided", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                // A declared size of -1, meaning unknown, passes this check. In that case
                // LimitedInputStream enforces the cap during the read.
                fileName = getSafeFileName(uri);
                long declaredSize = getDeclaredFileSize(uri);
                if (declaredSize > MAX_DOCUMENT_BYTES) {
                    throw new IOException("Document is larger than 20 MB");
                }

            }
            currentFileName = fileName;
            setToolbarTitle(fileName);

            // Only setup errors reach the catch below and close the activity. Failures during
            // parsing happen on the executor and are reported by showOpenError, which leaves the
            // activity open.
            extractContentFromFile(uri);


        } catch ( Exception e) {

            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }

        // The detector is created after loading has been started. Until then, dispatchTouchEvent
        // skips it through its null check.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

    }


    private void showProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (progressBar == null) return;

        // Tints the indeterminate spinner with colorPrimary before showing it. UI exceptions are
        // swallowed so a styling problem cannot stop loading.
        runOnUiThread(() -> {
            try {
                android.graphics.drawable.Drawable spinner =
                        progressBar.getIndeterminateDrawable();
                if (spinner != null) {
                    spinner.setColorFilter(
                            androidx.core.content.ContextCompat.getColor(
                                    this,
                                    R.color.colorPrimary),
                            android.graphics.PorterDuff.Mode.SRC_IN);
                }
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        });
    }
    private void hideProgressBar() {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (progressBar == null) return;

        runOnUiThread(() -> {
            try {
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {

            }
        });
    }

    private void extractContentFromFile(Uri uri) {
        if (uri == null) {
            Toast.makeText(this, "No file provided", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        showProgressBar();
        // Everything from opening the stream to parsing runs off the main thread. Results and
        // errors go back to the UI thread.
        documentTask = documentExecutor.submit(() -> {
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                if (inputStream == null) {
                    throw new IOException("Unable to open file");
                }
                // The buffer sits outside the limiter, so mark and reset work even though the
                // limiter itself may not support them. Bytes the buffer reads ahead are still
                // counted toward the cap.
                InputStream limited = new BufferedInputStream(
                        new LimitedInputStream(inputStream, MAX_DOCUMENT_BYTES));
                // Marking with room for 8 bytes and then resetting after the 4-byte peek hands the
                // extractor the stream from its first byte. Any file that does not have the ZIP
                // signature, including one shorter than 4 bytes, is passed with isDocx false.
                limited.mark(8);
                byte[] signature = new byte[4];
                int signatureBytes = limited.read(signature);
                limited.reset();
                // A ZIP signature ("PK\3\4") means a .docx package
                boolean isDocx = signatureBytes == 4
                        && signature[0] == 'P'
                        && signature[1] == 'K'
                        && signature[2] == 0x03
                        && signature[3] == 0x04;
                List<Object> content = DocExtractorClass.extractWordContent(limited, isDocx).content;
                // If onDestroy cancelled the task, its interrupt flag is set here, so the UI is
                // not touched for a dead activity.
                if (Thread.currentThread().isInterrupted()) return;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    hideProgressBar();
                    displayContent(content);
                });
            } catch (OutOfMemoryError oom) {
                Log.e("doc_Viewer", "Document exceeded memory budget", oom);
                showOpenError("This document is too complex or contains very large images.");
            } catch (Exception e) {
                e.printStackTrace();
                showOpenError(e.getMessage());
            }
        });
    }

    /**
     * A null message, as some exceptions carry, is replaced by a generic "unsupported or damaged"
     * text.
     */
    private void showOpenError(String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            hideProgressBar();
            Toast.makeText(this,
                    "Failed to open document: "
                            + (message == null ? "Unsupported or damaged file" : message),
                    Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Asks the provider for OpenableColumns.SIZE. It returns -1 when there is no row, no column or
     * a null value, or when the query fails, so an unknown size never blocks opening.
     */
    private long getDeclaredFileSize(Uri uri) {
        try (android.database.Cursor cursor = getContentResolver().query(
                uri, new String[] { android.provider.OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (column >= 0 && !cursor.isNull(column)) return cursor.getLong(column);
            }
        } catch (Exception ignored) {}
        return -1L;
    }

    /**
     * Strips a trailing .doc or .docx in any case and adds .pdf. For example, "Report.DOCX"
     * becomes "Report.pdf", and ".doc" leaves an empty base, giving "document.pdf".
     */
    private String pdfFileName() {
        String base = currentFileName == null
                ? "document"
                : currentFileName.replaceFirst("(?i)\\.docx?$", "");
        return (base.trim().isEmpty() ? "document" : base) + ".pdf";
    }

    /**
     * Flattens the content for PDF rendering. A paragraph becomes its bullet or number, a space,
     * and its concatenated segment texts on one line. A table becomes one line per row with cells
     * joined by " | ", followed by a blank line. Images and any other item types are dropped.
     */
    private String documentText() {
        StringBuilder out = new StringBuilder();
        for (Object item : contentList) {
            if (item instanceof DocExtractorClass.TextContent) {
                DocExtractorClass.TextContent paragraph = (DocExtractorClass.TextContent) item;
                if (paragraph.bulletOrNumber != null && !paragraph.bulletOrNumber.trim().isEmpty()) {
                    out.append(paragraph.bulletOrNumber).append(' ');
                }
                for (DocExtractorClass.TextContent.TextSegment segment : paragraph.segments) {
                    if (segment.text != null) out.append(segment.text);
                }
                out.append('\n');
            } else if (item instanceof DocExtractorClass.TableContent) {
                DocExtractorClass.TableContent table = (DocExtractorClass.TableContent) item;
                for (List<String> row : table.rows) {
                    out.append(String.join(" | ", row)).append('\n');
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    private void exportPdfToUri(Uri uri) {
        // The text is built on the UI thread before handing off, so the worker never reads
        // contentList while it could be changing.
        if (pdfExportInProgress || contentList.isEmpty()) return;
        String text = documentText();
        // A document made only of images yields no text. It is reported as a failed export instead
        // of producing an empty PDF.
        if (text.trim().isEmpty()) {
            Toast.makeText(this, R.string.pdf_export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        setPdfBusy(true);
        documentExecutor.execute(() -> {
            // Mode "w" opens the chosen destination for writing. A provider returning no stream is
            // turned into an exception so the busy state is still cleared.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IOException("Unable to open destination");
                TxtReader.PdfTextRenderer.render(text, currentFileName, out);
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Toast.makeText(this, R.string.pdf_saved, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Toast.makeText(this, R.string.pdf_export_failed, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Same flow as exportPdfToUri, but it writes into the app cache and hands a content Uri to a
     * share chooser instead of asking for a destination.
     */
    private void sharePdf() {
        if (pdfExportInProgress || contentList.isEmpty()) return;
        String text = documentText();
        if (text.trim().isEmpty()) {
            Toast.makeText(this, R.string.pdf_export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        setPdfBusy(true);
        documentExecutor.execute(() -> {
            try {
                File cacheDir = new File(getCacheDir(), "shared_pdfs");
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    throw new IOException("Unable to create cache");
                }
                // The file is named by pdfFileName, so sharing the same document again overwrites
                // the earlier cached PDF.
                File file = new File(cacheDir, pdfFileName());
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                    TxtReader.PdfTextRenderer.render(text, currentFileName, out);
                }
                // getUriForFile needs a FileProvider declared with exactly this authority (package
                // name plus ".provider"). The returned Uri plus FLAG_GRANT_READ_URI_PERMISSION
                // lets the receiving app read the cached file.
                Uri uri = androidx.core.content.FileProvider.getUriForFile(
                        this, getPackageName() + ".provider", file);
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    YandexRewardedManager.prepareForExternalPdfAction();
                    startActivity(Intent.createChooser(intent, getString(R.string.share_as_pdf)));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Toast.makeText(this, R.string.pdf_export_failed, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Every exit path of both PDF jobs calls this with false, so the buttons are enabled again
     * after a success or a failure.
     */
    private void setPdfBusy(boolean busy) {
        pdfExportInProgress = busy;
        invalidateOptionsMenu();
        updatePdfButtons();
    }

    private void updatePdfButtons() {
        // The buttons are enabled only when content has loaded and no export is running.
        boolean enabled = !pdfExportInProgress && !contentList.isEmpty();
        if (savePdfButton != null) savePdfButton.setEnabled(enabled);
        if (sharePdfButton != null) sharePdfButton.setEnabled(enabled);
        if (pdfMenuButton != null) pdfMenuButton.setEnabled(enabled);
    }

    private void togglePdfMenu() {
        pdfMenuExpanded = !pdfMenuExpanded;
        // The toggle icon turns 180° when open and back to 0° when closed, over 200 ms.
        pdfMenuButton.animate()
                .rotation(pdfMenuExpanded ? 180f : 0f)
                .setDuration(200)
                .start();
        animatePdfAction(savePdfButton, pdfMenuExpanded, 0);
        // The 45 ms delay staggers the share button behind the save button.
        animatePdfAction(sharePdfButton, pdfMenuExpanded, 45);
    }

    private void animatePdfAction(View view, boolean expanded, long delay) {
        // Cancels any animation still running on the view, so quick repeated toggles do not stack
        // animations.
        view.animate().cancel();
        if (expanded) {
            // Expanding first sets the view visible, small, transparent and shifted 24 px down,
            // then animates it to full size in place. Collapsing plays the reverse and only sets
            // it to GONE when that animation ends.
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0f);
            view.setScaleX(0.6f);
            view.setScaleY(0.6f);
            view.setTranslationY(24f);
            view.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationY(0f)
                    .setStartDelay(delay)
                    .setDuration(180)
                    .start();
        } else {
            view.animate()
                    .alpha(0f)
                    .scaleX(0.6f)
                    .scaleY(0.6f)
                    .translationY(24f)
                    .setStartDelay(delay)
                    .setDuration(150)
                    .withEndAction(() -> view.setVisibility(View.GONE))
                    .start();
        }
    }

    /**
     * Counts bytes actually returned by the wrapped stream and throws once the total goes past
     * maximum. Reading exactly maximum bytes is allowed, and end of stream (-1) or a zero-length
     * read adds nothing.
     */
    private static final class LimitedInputStream extends java.io.FilterInputStream {
        private final long maximum;
        private long count;

        LimitedInputStream(InputStream in, long maximum) {
            super(in);
            this.maximum = maximum;
        }

        @Override public int read() throws IOException {
            int value = super.read();
            if (value != -1 && ++count > maximum) throw new IOException("Document is larger than 20 MB");
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int value = super.read(buffer, offset, length);
            if (value > 0 && (count += value) > maximum) {
                throw new IOException("Document is larger than 20 MB");
            }
            return value;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending debounced searches are dropped before teardown so none runs against a released
        // adapter.
        YandexAdManager.destroyBanner(this);
        searchHandler.removeCallbacksAndMessages(null);
        if (documentTask != null) documentTask.cancel(true);
        // shutdownNow also interrupts a running PDF job, whose UI callbacks may still be posted
        // afterwards.
        documentExecutor.shutdownNow();
        if (contentAdapter != null) {
            contentAdapter.release();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        // Cleared only after the adapter has been detached.
        contentList.clear();
        super.onDestroy();
    }

    private void initializeViews() {
        recyclerView = findViewById(R.id.recyclerView);
        // The adapter receives contentList itself and the initial size of 16, which matches
        // baseTextSize × scaleFactor.
        contentAdapter = new DocContentAdapter(contentList, currentTextSize);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(contentAdapter);
    }
    private void setupViews() {
        // Keeping the list unfocusable stops it from taking focus away from the search field.
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
    }
    private String getSafeFileName(Uri uri) {
        String fileName = getFileNameFromUri(uri);
        // A missing or unreadable name becomes "document_" plus the current time in milliseconds
        // and ".doc", which keeps the toolbar title and PDF name non-null.
        if (fileName == null || fileName.equals("unknown")) {
            fileName = "document_" + System.currentTimeMillis() + ".doc";
        }
        return fileName;
    }

    private String getFileNameFromUri(Uri uri) {
        String result = "unknown";
        if (uri == null) return result;

        if ("content".equals(uri.getScheme())) {
            try (android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        result = cursor.getString(nameIndex);
                    }
                }
            }
        } else if ("file".equals(uri.getScheme())) {
            result = new File(uri.getPath()).getName();
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1
                || (scaleGestureDetector != null && scaleGestureDetector.isInProgress())) {
            pinchGestureActive = true;
            if (recyclerView != null) {
                recyclerView.stopScroll();
            }
        }
        if (pinchGestureActive) {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP
                    || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                pinchGestureActive = false;
                if (recyclerView != null) {
                    recyclerView.requestDisallowInterceptTouchEvent(false);
                }
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            pinchGestureActive = true;
            if (recyclerView != null) {
                recyclerView.stopScroll();
                recyclerView.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor accumulates over the gesture and is clamped to 0.6–4.0, which gives text
            // sizes from 6 to 40. For example, 1.6 × a pinch of 1.25 gives 2.0, so the text size
            // becomes 20.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.6f, Math.min(scaleFactor, 4.0f));
            currentTextSize = (int) (baseTextSize * scaleFactor);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The adapter is told the new size only when the gesture ends, so the list lays out
            // again once per pinch and not on every frame.
            if (contentAdapter != null) {
                contentAdapter.updateTextSize(currentTextSize);
            }
            if (recyclerView != null) {
                recyclerView.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    private void displayContent(List<Object> extractedContent) {
        contentList.clear();
        // Refills the shared list in place so the adapter, searches and PDF export all see the new
        // content. Buttons and the menu are then refreshed because they depend on whether the list
        // is empty.
        contentList.addAll(extractedContent);
        if (!extractedContent.isEmpty()) {
            // The banner is attached only when extraction produced at least one item.
            YandexAdManager.attachBanner(this,
                    findViewById(R.id.bannerContainer));
        }
        contentAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
        updatePdfButtons();
    }

}
