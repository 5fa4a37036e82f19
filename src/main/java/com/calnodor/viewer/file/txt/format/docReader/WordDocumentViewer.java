package com.calnodor.viewer.file.txt.format.docReader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;

/**
 * Renders a binary Word (.doc) file into a single TextView, keeping basic character formatting.
 */
public class WordDocumentViewer {

    private final Context context;

    public WordDocumentViewer(Context context) {
        this.context = context;
    }

    public void displayWordDocument(InputStream inputStream, TextView textView) {
        try {
            // Load the Word document using HWPFDocument
            HWPFDocument document = new HWPFDocument(inputStream);
            Range range = document.getRange();

            // Prepare a SpannableStringBuilder to hold formatted text
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            // Extract text and formatting
            for (int i = 0; i < range.numParagraphs(); i++) {
                Paragraph paragraph = range.getParagraph(i);
                for (int j = 0; j < paragraph.numCharacterRuns(); j++) {
                    CharacterRun run = paragraph.getCharacterRun(j);
                    String runText = run.text();

                    // Append the text
                    spannableStringBuilder.append(runText);

                    // Apply bold formatting
                    if (run.isBold()) {
                        // The span runs from the builder's length before this run was appended to
                        // its current length, so it covers exactly the run just added.
                        spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                                spannableStringBuilder.length() - runText.length(),
                                spannableStringBuilder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Apply italic formatting
                    if (run.isItalic()) {
                        spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),
                                spannableStringBuilder.length() - runText.length(),
                                spannableStringBuilder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Make larger text bold. Sizes are in half-points, so this is text above 20 pt.
                    if (run.getFontSize() > 40) {
                        spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                                spannableStringBuilder.length() - runText.length(),
                                spannableStringBuilder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Apply text color if different from default; -1 is the automatic colour, and
                    // the span takes an opaque colour.
                    int bgr = run.getIco24();
                    if (bgr != -1) {
                        spannableStringBuilder.setSpan(
                                new ForegroundColorSpan(0xFF000000 | DocExtractorClass.rgbOfIco24(bgr)),
                                spannableStringBuilder.length() - runText.length(),
                                spannableStringBuilder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // A newline is added after each paragraph's runs.
                spannableStringBuilder.append("\n");
            }

            // Apply formatted text to the TextView
            textView.setText(spannableStringBuilder);

        } catch (IOException e) {
            // Only IOException is caught; it is logged and shown in the TextView in place of its
            // previous text. Runtime exceptions from parsing propagate.
            e.printStackTrace();
            textView.setText("Error: " + e.getMessage());
        }
    }
}
