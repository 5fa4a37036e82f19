/*
 * Plain JUnit tests that render text with TxtReader.PdfTextRenderer into memory and read it back
 * page by page with PDFBox's text stripper. They check the A4 page size, the title line, character
 * handling, line wrapping and page breaks.
 */
package com.calnodor.viewer.file.txt.format.TxtReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfTextRendererTest {

    /** The text lines of each page, as PDFBox reads them back. */
    private static List<List<String>> render(String text, String title) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TxtReader.PdfTextRenderer.render(text, title, out);
        List<List<String>> pages = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // A fixed "\n" separator lets each page split into lines on any platform.
            stripper.setLineSeparator("\n");
            for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
                PDPage page = pdf.getPage(i - 1);
                // Every page must be 595 × 842 points, the A4 size.
                assertEquals(595f, page.getMediaBox().getWidth(), 0f);
                assertEquals(842f, page.getMediaBox().getHeight(), 0f);
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pages.add(Arrays.asList(stripper.getText(pdf).trim().split("\n")));
            }
        }
        return pages;
    }

    @Test
    public void writesPdfHoldingTitleAndText() throws Exception {
        // Latin-1 letters, curly quotes and the en dash survive. Each Cyrillic letter and the
        // emoji come back as one "?" apiece: six for "Привет" and one for the emoji.
        List<List<String>> pages = render("Café (menu) \\ “quoted” – ok\nПривет 😀 end", "notes.rtf");
        assertEquals(Arrays.asList(Arrays.asList(
                "notes.rtf", "Café (menu) \\ “quoted” – ok", "?????? ? end")), pages);
    }

    @Test
    public void wrapsAtSpacesOrHardAtPageWidth() throws Exception {
        // Words wrap at the last space that fits, leaving "mike" on its own line. A 160-character
        // word with no space is cut every 75 characters: 75 + 75 + 10.
        String words = "alpha bravo charlie delta echo foxtrot golf hotel india juliett kilo lima mike";
        String longWord = "x".repeat(160);
        List<String> lines = render(words + "\n" + longWord, "t").get(0);
        assertEquals(Arrays.asList("t",
                "alpha bravo charlie delta echo foxtrot golf hotel india juliett kilo lima",
                "mike", "x".repeat(75), "x".repeat(75), "x".repeat(10)), lines);
    }

    @Test
    public void breaksPagesWithTitleOnFirstOnly() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 200; i++) text.append("line ").append(i).append('\n');
        List<List<String>> pages = render(text.toString(), "Title");
        // The first page holds the title and 50 lines, the next ones 53 each.
        assertEquals(4, pages.size());
        assertEquals(Arrays.asList("Title", "line 1"), pages.get(0).subList(0, 2));
        assertEquals("line 50", pages.get(0).get(50));
        assertEquals(Arrays.asList("line 51", "line 103"), Arrays.asList(pages.get(1).get(0), pages.get(1).get(52)));
        assertEquals(Arrays.asList("line 157", "line 200"), Arrays.asList(pages.get(3).get(0), pages.get(3).get(43)));
        assertFalse(pages.get(1).contains("Title"));
    }
}
