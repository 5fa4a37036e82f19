/*
 * Loads an RTF document on a background thread and shows its plain text, either in one selectable
 * TextView or, for very long text, in a RecyclerView adapter, then offers in-text search,
 * read-aloud and PDF save/share. One single-thread executor runs the load and every PDF render, so
 * an export asked for during loading waits until the load finishes. originalContent is the shared
 * state: showContent sets it, and search, speech chunking and PDF rendering all read it, while an
 * empty value keeps export and listening unavailable. Speech splits the text into chunks and steps
 * through them from the engine's onDone callback, which is posted to the UI thread.
 */
package com.calnodor.viewer.file.txt.format.RtfReader;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.Premission.EdgeToEdgeHelper;
import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.TxtReader.LargeTextAdapter;
import com.calnodor.viewer.file.txt.format.TxtReader.TxtReader;
import com.calnodor.viewer.file.txt.format.yandex.YandexAdManager;
import com.calnodor.viewer.file.txt.format.yandex.YandexRewardedManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class rtf_screen extends AppCompatActivity {

    /**
     * Content strictly longer than this goes to the RecyclerView and disables search; exactly
     * 350,000 characters still uses the TextView.
     */
    private static final int LARGE_VIEW_THRESHOLD = 350_000;
    /**
     * Matches past this count are never recorded, so next and previous cycle only through the
     * first thousand.
     */
    private static final int MAX_SEARCH_RESULTS = 1_000;

    private TextView textView;
    private NestedScrollView nestedScrollView;
    private RecyclerView largeTextRecyclerView;
    private ProgressBar progressBar;
    private EditText searchEditText;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private View closeSearchButton;
    private View savePdfButton;
    private View sharePdfButton;
    private View pdfMenuButton;
    private ImageButton listenButton;
    private View stopListenButton;
    private View listenActionBar;

    /**
     * One worker thread, so loading and PDF jobs run in submission order and never at the same
     * time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept so onDestroy can interrupt a load still in progress.
     */
    private Future<?> loadTask;
    private LargeTextAdapter largeTextAdapter;
    private TextToSpeech textToSpeech;
    /**
     * True only after the engine started successfully and accepted the device's primary locale.
     */
    private boolean speechReady;
    private boolean speechActive;
    private boolean speechPaused;
    /**
     * Set as soon as the init callback runs, success or not, so toggleListening can tell "still
     * starting" from "not supported".
     */
    private boolean speechInitializationComplete;
    private final List<String> speechChunks = new ArrayList<>();
    private int speechChunkIndex;
    /**
     * Position inside the current chunk, written by onRangeStart on the engine's thread, hence
     * volatile; pause keeps it so resume restarts from there.
     */
    private volatile int speechCharacterOffset;
    /**
     * Where the current utterance began inside its chunk, because onRangeStart reports positions
     * in the spoken substring; resuming at 120 with a range start of 30 gives offset 150.
     */
    private volatile int speechUtteranceBaseOffset;

    /**
     * Stays empty until a successful load, which is what the export and listening checks test.
     */
    private String originalContent = "";
    private String currentFileName = "document.rtf";
    private boolean largeViewer;
    private boolean pdfExportInProgress;
    private boolean pdfMenuExpanded;
    /**
     * Registered as a field initializer so it exists before the activity starts; the callback gets
     * null when the user cancels the save picker, and nothing is exported.
     */
    private final ActivityResultLauncher<String> savePdfLauncher = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/pdf"), uri -> {
                if (uri != null) exportPdfToUri(uri);
            });

    /**
     * -1 means no match is selected; moveMatch(1) from -1 selects the first match.
     */
    private int currentMatch = -1;
    /**
     * Each entry is a [start, end) pair of offsets into originalContent.
     */
    private final List<int[]> matches = new ArrayList<>();

    /**
     * Views are bound before setupSearch because closeSearch touches them; with no usable URI the
     * error text is shown and originalContent stays empty, so export and listening remain off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtf_screen);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        bindViews();
        setupToolbar();
        setupSearch();
        setupTextToSpeech();
        YandexRewardedManager.load(this);

        Uri uri = resolveUri(getIntent());
        if (uri == null) {
            showError("No RTF file was provided");
            return;
        }
        currentFileName = getFileName(uri);
        setTitle(currentFileName);
        // closeSearch already set the toolbar's title, after which it ignores the window title.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(currentFileName);
        loadRtf(uri);
    }

    /**
     * Finds every view, wires the PDF and listening buttons, and prepares both display modes, so
     * it must run before any method that uses these fields.
     */
    private void bindViews() {
        textView = findViewById(R.id.textView);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        largeTextRecyclerView = findViewById(R.id.largeTextRecyclerView);
        progressBar = findViewById(R.id.progressBar);
        searchEditText = findViewById(R.id.searchEditText);
        nextButton = findViewById(R.id.btnNext);
        previousButton = findViewById(R.id.btnPrevious);
        closeSearchButton = findViewById(R.id.closeSearchButton);
        savePdfButton = findViewById(R.id.savePdfButton);
        sharePdfButton = findViewById(R.id.sharePdfButton);
        pdfMenuButton = findViewById(R.id.pdfMenuButton);
        listenButton = findViewById(R.id.listenButton);
        stopListenButton = findViewById(R.id.stopListenButton);
        listenActionBar = findViewById(R.id.listenActionBar);
        // Raised above its siblings and lifted on Z so the listening controls draw over the
        // scrolling text.
        listenActionBar.bringToFront();
        listenActionBar.setTranslationZ(16f);

        pdfMenuButton.setOnClickListener(v -> togglePdfMenu());
        // Collapses the menu first, then hands the save to requestReward as a callback; the
        // empty-content check inside runs only when that callback does.
        savePdfButton.setOnClickListener(v -> {
            togglePdfMenu();
            YandexRewardedManager.requestReward(this, R.string.save_as_pdf, () -> {
                if (!originalContent.isEmpty()) {
                    YandexRewardedManager.prepareForExternalPdfAction();
                    savePdfLauncher.launch(pdfFileName());
                }
            });
        });
        sharePdfButton.setOnClickListener(v -> {
            togglePdfMenu();
            YandexRewardedManager.requestReward(this, R.string.share_as_pdf, this::sharePdf);
        });
        // Content is still empty here, so this leaves all three PDF buttons disabled until
        // showContent.
        updatePdfButtons();
        listenButton.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            toggleListening();
        });
        stopListenButton.setOnClickListener(v -> stopListening());

        textView.setTextIsSelectable(true);
        // The simple break strategy avoids the costlier paragraph-balancing line breaking on long
        // text.
        textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);

        largeTextAdapter = new LargeTextAdapter();
        largeTextRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        largeTextRecyclerView.setItemAnimator(null);
        largeTextRecyclerView.setAdapter(largeTextAdapter);
    }

    /**
     * The init callback may arrive after onDestroy, which nulls textToSpeech, so the null check
     * stops setup on a dead engine.
     */
    private void setupTextToSpeech() {
        textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
            speechInitializationComplete = true;
            if (status != TextToSpeech.SUCCESS || textToSpeech == null) {
                speechReady = false;
                return;
            }
            // Only the first locale of the configuration is tried; missing data or an unsupported
            // language leaves speechReady false.
            Locale primaryLocale = getResources().getConfiguration().getLocales().get(0);
            int languageResult = textToSpeech.setLanguage(primaryLocale);
            speechReady = languageResult != TextToSpeech.LANG_MISSING_DATA
                    && languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
            textToSpeech.setSpeechRate(1.0f);
            textToSpeech.setPitch(1.0f);
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {}
                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    speechCharacterOffset = speechUtteranceBaseOffset + start;
                }

                @Override
                public void onDone(String utteranceId) {
                    // Posted to the UI thread, where pause and stop change the same chunks and
                    // flags.
                    runOnUiThread(() -> {
                        // After a pause or stop the finished utterance must not advance the chunk
                        // index, or resume would skip text.
                        if (!speechActive || speechPaused) {
                            return;
                        }
                        speechCharacterOffset = 0;
                        speechChunkIndex++;
                        if (speechChunkIndex < speechChunks.size()) {
                            speakCurrentChunk();
                        } else {
                            finishListening();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    // Any engine error ends the whole session instead of retrying the chunk.
                    runOnUiThread(rtf_screen.this::finishListening);
                }
            });
        });
    }

    /**
     * A three-way toggle: while playing it pauses by stopping the engine but keeping chunk index
     * and offset; while paused it resumes from that offset; otherwise it rebuilds the chunks and
     * starts at zero.
     */
    private void toggleListening() {
        if (!speechReady || textToSpeech == null) {
            Toast.makeText(
                    this,
                    speechInitializationComplete
                            ? R.string.speech_not_supported
                            : R.string.speech_not_ready,
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        // Blank or whitespace-only text is refused here, so prepareSpeechChunks is never asked to
        // split it.
        if (originalContent.trim().isEmpty()) {
            Toast.makeText(this, R.string.nothing_to_read, Toast.LENGTH_SHORT).show();
            return;
        }
        if (speechActive && !speechPaused) {
            speechPaused = true;
            textToSpeech.stop();
            updateListeningButtons();
            return;
        }
        if (speechPaused) {
            speechPaused = false;
            speechActive = true;
            updateListeningButtons();
            speakCurrentChunk();
            return;
        }
        prepareSpeechChunks(originalContent);
        speechChunkIndex = 0;
        speechCharacterOffset = 0;
        speechActive = true;
        speechPaused = false;
        updateListeningButtons();
        speakCurrentChunk();
    }

    /**
     * Chunks are at most 3,500 characters or the engine's own limit if smaller; with 5,000
     * characters and a newline at index 3,000, the first chunk is [0, 3001) and the next starts at
     * 3001.
     */
    private void prepareSpeechChunks(String text) {
        speechChunks.clear();
        int maxLength = Math.min(3_500, TextToSpeech.getMaxSpeechInputLength());
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(text.length(), start + maxLength);
            if (end < text.length()) {
                // Prefer breaking at a line break, otherwise at a space
                int lineBreak = text.lastIndexOf('\n', end);
                int space = text.lastIndexOf(' ', end);
                // A line break counts only if it lies inside the current chunk; otherwise the last
                // space is used, and if that is also at or before start the chunk is cut hard at
                // maxLength.
                int breakPoint = lineBreak > start ? lineBreak : space;
                if (breakPoint > start) end = breakPoint + 1;
            }
            // Trimming means chunk offsets no longer line up with originalContent, so speech
            // offsets stay chunk-relative; chunks that trim to nothing are dropped.
            String chunk = text.substring(start, end).trim();
            if (!chunk.isEmpty()) speechChunks.add(chunk);
            start = end;
        }
    }

    /**
     * Returns quietly unless listening is active, unpaused and a chunk remains; an offset already
     * at the chunk's end moves on to the next chunk, or finishes if none is left.
     */
    private void speakCurrentChunk() {
        if (!speechActive || speechPaused || speechChunkIndex >= speechChunks.size()) {
            return;
        }

        String currentChunk = speechChunks.get(speechChunkIndex);
        // Clamped to [0, chunk length] so a stale offset from an earlier chunk cannot make
        // substring throw.
        int offset = Math.min(Math.max(0, speechCharacterOffset), currentChunk.length());

        if (offset >= currentChunk.length()) {
            speechCharacterOffset = 0;
            speechChunkIndex++;
            if (speechChunkIndex < speechChunks.size()) {
                speakCurrentChunk();
            } else {
                runOnUiThread(this::finishListening);
            }
            return;
        }

        // Stored before speak so the first onRangeStart of this utterance already maps to the
        // right chunk position.
        speechUtteranceBaseOffset = offset;
        String remainingChunk = currentChunk.substring(offset);
        // QUEUE_FLUSH drops anything still queued, so only this chunk's remainder plays; the index
        // in the utterance id keeps ids distinct per chunk.
        int result = textToSpeech.speak(
                remainingChunk,
                TextToSpeech.QUEUE_FLUSH,
                null,
                "rtf_document_" + speechChunkIndex
        );

        if (result == TextToSpeech.ERROR) {
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.speech_not_supported, Toast.LENGTH_SHORT).show();
                finishListening();
            });
        }
    }

    /**
     * Silences the engine and then resets state; finishListening alone only resets, for cases
     * where the engine has already stopped or failed.
     */
    private void stopListening() {
        if (textToSpeech != null) textToSpeech.stop();
        finishListening();
    }

    /**
     * Clearing the chunks and index means the next listen always rebuilds from the current text.
     */
    private void finishListening() {
        speechActive = false;
        speechPaused = false;
        speechChunkIndex = 0;
        speechCharacterOffset = 0;
        speechChunks.clear();
        updateListeningButtons();
    }

    /**
     * Gives the main button three looks: playing shows a green pause icon, paused an amber resume,
     * idle a blue listen button.
     */
    private void updateListeningButtons() {
        if (listenButton == null || stopListenButton == null) return;

        boolean playing = speechActive && !speechPaused;
        listenButton.setImageResource(
                playing ? R.drawable.ic_pause_listening : R.drawable.ic_listen_document
        );
        listenButton.setContentDescription(
                getString(
                        playing ? R.string.pause_listening
                                : speechPaused ? R.string.resume_listening
                                : R.string.listen_to_document
                )
        );
        listenButton.setBackgroundTintList(ColorStateList.valueOf(
                Color.parseColor(
                        playing ? "#2E7D32" : speechPaused ? "#F9A825" : "#1565C0"
                )
        ));

        // Cancelling first stops a half-finished bounce from fighting the new one.
        listenButton.animate().cancel();
        listenButton.setScaleX(0.92f);
        listenButton.setScaleY(0.92f);
        listenButton.animate().scaleX(1f).scaleY(1f).setDuration(180L).start();

        // The stop button appears whenever a session exists, playing or paused.
        boolean showStop = speechActive || speechPaused;
        // Cancelling also drops a pending hide, since a ViewPropertyAnimator end action only runs
        // when the animation ends normally, so a quick hide-then-show cannot end invisible.
        stopListenButton.animate().cancel();
        if (showStop) {
            if (stopListenButton.getVisibility() != View.VISIBLE) {
                stopListenButton.setVisibility(View.VISIBLE);
                stopListenButton.setAlpha(0f);
                stopListenButton.setScaleX(0.65f);
                stopListenButton.setScaleY(0.65f);
            }
            stopListenButton.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180L).start();
        } else if (stopListenButton.getVisibility() == View.VISIBLE) {
            stopListenButton.animate()
                    .alpha(0f)
                    .scaleX(0.65f)
                    .scaleY(0.65f)
                    .setDuration(150L)
                    .withEndAction(() -> stopListenButton.setVisibility(View.GONE))
                    .start();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Starts with the search bar hidden; the editor listener searches on any IME action, not only
     * the search key.
     */
    private void setupSearch() {
        closeSearch();
        nextButton.setOnClickListener(v -> moveMatch(1));
        previousButton.setOnClickListener(v -> moveMatch(-1));
        closeSearchButton.setOnClickListener(v -> closeSearch());
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            performSearch(searchEditText.getText().toString());
            hideKeyboard();
            return true;
        });
    }

    private Uri resolveUri(Intent intent) {
        if (intent == null) return null;
        String filePath = intent.getStringExtra("file_path");
        if (filePath == null) return intent.getData();
        if (filePath.startsWith("content://")) return Uri.parse(filePath);
        File file = new File(filePath);
        return file.isFile() ? Uri.fromFile(file) : null;
    }

    /**
     * The reader reports failure as a string with a fixed prefix, which is how the UI callback
     * tells error text from content.
     */
    private void loadRtf(Uri uri) {
        progressBar.setVisibility(View.VISIBLE);
        loadTask = executor.submit(() -> {
            String content = RtfFileReader.readRtfFile(getApplicationContext(), uri);
            // Skips the UI update when onDestroy interrupted the worker during the read.
            if (Thread.currentThread().isInterrupted()) return;
            runOnUiThread(() -> {
                // The activity may have closed while reading, so no views are touched then.
                if (isFinishing() || isDestroyed()) return;
                if (content.startsWith("Error parsing RTF file:")) {
                    showError(content);
                } else {
                    showContent(content);
                }
            });
        });
    }

    /**
     * An empty file shows a placeholder in the view while originalContent stays empty, keeping
     * export and listening disabled.
     */
    private void showContent(String content) {
        progressBar.setVisibility(View.GONE);
        originalContent = content != null ? content : "";
        if (!originalContent.trim().isEmpty()) {
            YandexAdManager.attachBanner(this, findViewById(R.id.bannerContainer));
        }
        updatePdfButtons();
        invalidateOptionsMenu();
        largeViewer = originalContent.length() > LARGE_VIEW_THRESHOLD;
        if (largeViewer) {
            nestedScrollView.setVisibility(View.GONE);
            largeTextRecyclerView.setVisibility(View.VISIBLE);
            largeTextAdapter.setText(originalContent);
            // Search works only on the TextView, so the search bar is closed in the large mode.
            closeSearch();
        } else {
            largeTextRecyclerView.setVisibility(View.GONE);
            nestedScrollView.setVisibility(View.VISIBLE);
            textView.setText(originalContent.isEmpty() ? "File is empty" : originalContent);
        }
        // Refreshes the menu again now that largeViewer is set, so onPrepareOptionsMenu hides the
        // search item in large mode.
        invalidateOptionsMenu();
    }

    /**
     * Leaves originalContent as it was, so after a failed load the PDF buttons stay disabled.
     */
    private void showError(String message) {
        progressBar.setVisibility(View.GONE);
        nestedScrollView.setVisibility(View.VISIBLE);
        largeTextRecyclerView.setVisibility(View.GONE);
        textView.setText(message);
    }

    /**
     * A blank query clears results and restores unhighlighted text; otherwise it collects
     * non-overlapping matches, so "aa" in "aaa" matches once, at 0.
     */
    private void performSearch(String query) {
        matches.clear();
        currentMatch = -1;
        if (query == null || query.trim().isEmpty()) {
            textView.setText(originalContent);
            return;
        }

        // Case is ignored on the text itself, so the offsets are its own; a lowered copy can be
        // longer, as with a capital dotted I.
        Matcher matcher = Pattern.compile(Pattern.quote(query),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(originalContent);
        int start = 0;
        // The query is non-empty, so each match has at least one character and start always
        // advances.
        while (matches.size() < MAX_SEARCH_RESULTS && matcher.find(start)) {
            matches.add(new int[]{matcher.start(), matcher.end()});
            start = matcher.end();
        }

        if (matches.isEmpty()) {
            Toast.makeText(this, "No matches found", Toast.LENGTH_SHORT).show();
        } else {
            moveMatch(1);
        }
    }

    /**
     * Adding the size keeps the index non-negative when stepping back: with 5 matches at index 0,
     * going back gives (0 - 1 + 5) % 5 = 4.
     */
    private void moveMatch(int direction) {
        if (matches.isEmpty()) return;
        currentMatch = (currentMatch + direction + matches.size()) % matches.size();
        int[] match = matches.get(currentMatch);
        // The whole text is rebuilt for each move, so only the current match is ever highlighted.
        SpannableString highlighted = new SpannableString(originalContent);
        highlighted.setSpan(new BackgroundColorSpan(Color.YELLOW), match[0], match[1],
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(highlighted);
        // Posted so the layout exists for the new text; it scrolls so the match's line sits 100
        // pixels below the top, never above zero.
        textView.post(() -> {
            Layout layout = textView.getLayout();
            if (layout == null) return;
            int line = layout.getLineForOffset(match[0]);
            nestedScrollView.smoothScrollTo(0, Math.max(0, layout.getLineTop(line) - 100));
        });
    }

    /**
     * Does nothing in large mode; refreshing the menu hides the search item while the field is
     * visible.
     */
    private void openSearch() {
        if (largeViewer) return;
        searchEditText.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
        closeSearchButton.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle("");
        invalidateOptionsMenu();
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Guarded so it is harmless before views are bound; it restores the plain text only in the
     * TextView mode and puts the file name back as title.
     */
    private void closeSearch() {
        if (searchEditText == null) return;
        searchEditText.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        closeSearchButton.setVisibility(View.GONE);
        searchEditText.setText("");
        matches.clear();
        currentMatch = -1;
        if (!largeViewer && textView != null) textView.setText(originalContent);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(currentFileName);
        invalidateOptionsMenu();
        hideKeyboard();
    }

    private void hideKeyboard() {
        if (searchEditText == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        searchEditText.clearFocus();
    }

    /**
     * Uses the provider's display name for content URIs; a failed or empty query falls back to the
     * last path segment, which can be null.
     */
    private String getFileName(Uri uri) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchmenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem search = menu.findItem(R.id.action_search);
        // Hidden in large mode and while the search field is already open.
        if (search != null) search.setVisible(!largeViewer && searchEditText.getVisibility() != View.VISIBLE);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            openSearch();
            return true;
        }
        // Up navigation goes through finishReadingSession, not the default handling.
        if (item.getItemId() == android.R.id.home) {
            YandexAdManager.finishReadingSession(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the same call, without calling super.
        YandexAdManager.finishReadingSession(this);
    }

    /**
     * Strips a trailing .rtf in any case: "Report.RTF" gives "Report.pdf", and ".rtf" alone leaves
     * a blank name that becomes "document.pdf".
     */
    private String pdfFileName() {
        String baseName = currentFileName == null
                ? "document"
                : currentFileName.replaceFirst("(?i)\\.rtf$", "");
        if (baseName.trim().isEmpty()) baseName = "document";
        return baseName + ".pdf";
    }

    /**
     * Refuses while another export runs or with no content; rendering runs on the executor, and
     * any exception, including a null stream, ends in the failure toast.
     */
    private void exportPdfToUri(Uri uri) {
        if (pdfExportInProgress || originalContent.isEmpty()) return;
        setPdfBusy(true);
        executor.execute(() -> {
            // Mode "w" writes into the document the user picked.
            try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new IOException("Unable to open destination");
                TxtReader.PdfTextRenderer.render(originalContent, currentFileName, output);
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Toast.makeText(this, R.string.pdf_saved, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Toast.makeText(this, R.string.pdf_export_failed, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Renders into the cache's shared_pdfs folder under the same name as a save, replacing an
     * earlier share of that name, then offers it through FileProvider with read permission
     * granted.
     */
    private void sharePdf() {
        if (pdfExportInProgress || originalContent.isEmpty()) return;
        setPdfBusy(true);
        executor.execute(() -> {
            try {
                File dir = new File(getCacheDir(), "shared_pdfs");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("Unable to create cache");
                File file = new File(dir, pdfFileName());
                try (OutputStream output = new FileOutputStream(file)) {
                    TxtReader.PdfTextRenderer.render(originalContent, currentFileName, output);
                }
                Uri shareUri = FileProvider.getUriForFile(
                        this, getPackageName() + ".provider", file);
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Intent share = new Intent(Intent.ACTION_SEND)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, shareUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    YandexRewardedManager.prepareForExternalPdfAction();
                    startActivity(Intent.createChooser(share, getString(R.string.share_as_pdf)));
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    setPdfBusy(false);
                    Toast.makeText(this, R.string.pdf_export_failed, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Called on the UI thread around each export, so the buttons are disabled while it runs and
     * enabled again when it ends.
     */
    private void setPdfBusy(boolean busy) {
        pdfExportInProgress = busy;
        invalidateOptionsMenu();
        updatePdfButtons();
    }

    private void updatePdfButtons() {
        // Enabled only when no export is running and some content has loaded.
        boolean enabled = !pdfExportInProgress && !originalContent.isEmpty();
        if (savePdfButton != null) savePdfButton.setEnabled(enabled);
        if (sharePdfButton != null) sharePdfButton.setEnabled(enabled);
        if (pdfMenuButton != null) pdfMenuButton.setEnabled(enabled);
    }

    /**
     * Flips the menu state, spins the toggle to match and staggers the share button 45 ms behind
     * save.
     */
    private void togglePdfMenu() {
        pdfMenuExpanded = !pdfMenuExpanded;
        pdfMenuButton.animate()
                .rotation(pdfMenuExpanded ? 180f : 0f)
                .setDuration(200L)
                .start();
        animatePdfAction(savePdfButton, pdfMenuExpanded, 0L);
        animatePdfAction(sharePdfButton, pdfMenuExpanded, 45L);
    }

    private void animatePdfAction(View button, boolean expand, long delay) {
        // Cancelling first keeps a pending collapse from hiding a button that has just been
        // expanded again.
        button.animate().cancel();
        if (expand) {
            button.setVisibility(View.VISIBLE);
            button.setAlpha(0f);
            button.setScaleX(0.6f);
            button.setScaleY(0.6f);
            button.setTranslationY(24f);
            button.animate()
                    .alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                    .setStartDelay(delay).setDuration(180L).start();
        } else {
            button.animate()
                    .alpha(0f).scaleX(0.6f).scaleY(0.6f).translationY(24f)
                    .setStartDelay(delay).setDuration(150L)
                    .withEndAction(() -> button.setVisibility(View.GONE))
                    .start();
        }
    }

    /**
     * Nulling textToSpeech makes a late init callback exit early; cancel(true) and shutdownNow
     * interrupt a running load or export, and detaching the adapter releases the large text.
     */
    @Override
    protected void onDestroy() {
        YandexAdManager.destroyBanner(this);

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        if (loadTask != null) loadTask.cancel(true);
        executor.shutdownNow();
        if (largeTextRecyclerView != null) largeTextRecyclerView.setAdapter(null);
        super.onDestroy();
    }
}
