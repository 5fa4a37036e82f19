package com.calnodor.viewer.file.txt.format.docReader;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.HWPFList;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a Word document into a flat list of items in document order: paragraphs (TextContent),
 * tables (TableContent) and pictures (ImageContent). OOXML (.docx) goes through XWPF, the binary
 * format (.doc) through HWPF.
 */
public class DocExtractorClass {

    public static class ExtractionResult {
        public final List<Object> content = new ArrayList<>();
    }

    public static class TextContent {
        /** The list mark ("•", "1.", "a)" …) of a list paragraph, else null. */
        public String bulletOrNumber;
        public final List<TextSegment> segments = new ArrayList<>();

        /** One run of text with its character formatting. */
        public static class TextSegment {
            public String text;
            public boolean bold;
            public boolean italic;
            public boolean underline;
            /** 0xRRGGBB, or null for the automatic colour. */
            public Integer color;
            /** Size in points, or 0 when the run uses the document's default. */
            public float fontSize;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (TextSegment segment : segments) {
                if (segment.text != null) text.append(segment.text);
            }
            return text.toString();
        }
    }

    public static class TableContent {
        public final List<List<String>> rows = new ArrayList<>();

        /** Cells joined with " | ", one line per row. */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (List<String> row : rows) {
                if (text.length() > 0) text.append('\n');
                text.append(String.join(" | ", row));
            }
            return text.toString();
        }
    }

    public static class ImageContent {
        /** The picture file's bytes (PNG, JPEG …) as stored in the document. */
        public final byte[] data;

        public ImageContent(byte[] data) {
            this.data = data;
        }
    }

    public static ExtractionResult extractWordContent(InputStream in, boolean isDocx) throws IOException {
        ExtractionResult result = new ExtractionResult();
        if (isDocx) {
            try (XWPFDocument document = new XWPFDocument(in)) {
                readDocx(document, result.content);
            }
        } else {
            try (HWPFDocument document = new HWPFDocument(in)) {
                readDoc(document, result.content);
            }
        }
        return result;
    }

    // ---- .docx ----

    private static void readDocx(XWPFDocument document, List<Object> out) {
        ListNumbering numbering = new ListNumbering();
        for (IBodyElement element : document.getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                readDocxParagraph((XWPFParagraph) element, numbering, out);
            } else if (element instanceof XWPFTable) {
                TableContent table = new TableContent();
                for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                    List<String> cells = new ArrayList<>();
                    for (XWPFTableCell cell : row.getTableCells()) {
                        cells.add(cell.getText().trim());
                    }
                    table.rows.add(cells);
                }
                out.add(table);
            } else if (element instanceof XWPFSDT) {
                // A content control (a table of contents, for instance) is kept as plain text.
                TextContent text = new TextContent();
                TextContent.TextSegment segment = new TextContent.TextSegment();
                segment.text = ((XWPFSDT) element).getContent().getText();
                text.segments.add(segment);
                out.add(text);
            }
        }
    }

    private static void readDocxParagraph(XWPFParagraph paragraph, ListNumbering numbering, List<Object> out) {
        TextContent text = new TextContent();
        List<ImageContent> pictures = new ArrayList<>();
        for (XWPFRun run : paragraph.getRuns()) {
            for (XWPFPicture picture : run.getEmbeddedPictures()) {
                if (picture.getPictureData() != null) {
                    pictures.add(new ImageContent(picture.getPictureData().getData()));
                }
            }
            String runText = run.text();
            if (runText == null || runText.isEmpty()) continue;
            TextContent.TextSegment segment = new TextContent.TextSegment();
            segment.text = runText;
            segment.bold = run.isBold();
            segment.italic = run.isItalic();
            segment.underline = run.getUnderline() != null && run.getUnderline() != UnderlinePatterns.NONE;
            String color = run.getColor();
            if (color != null && color.matches("[0-9A-Fa-f]{6}")) {
                segment.color = Integer.parseInt(color, 16);
            }
            Double size = run.getFontSizeAsDouble();
            segment.fontSize = size == null ? 0f : size.floatValue();
            text.segments.add(segment);
        }
        if (paragraph.getNumID() != null) {
            int level = paragraph.getNumIlvl() == null ? 0 : paragraph.getNumIlvl().intValue();
            String format = paragraph.getNumFmt();
            String levelText = paragraph.getNumLevelText();
            if (levelText != null) {
                // "%1.%2." names the counters of levels 1 and 2; they become the .doc form.
                for (int k = 1; k <= 9; k++) levelText = levelText.replace("%" + k, String.valueOf((char) (k - 1)));
            }
            text.bulletOrNumber = numbering.next("x" + paragraph.getNumID(), level, format, levelText);
        }
        // A paragraph that only holds pictures becomes just those pictures; an empty one stays as
        // a blank line.
        if (!text.segments.isEmpty() || pictures.isEmpty()) out.add(text);
        out.addAll(pictures);
    }

    // ---- .doc ----

    private static void readDoc(HWPFDocument document, List<Object> out) {
        Range range = document.getRange();
        PicturesTable picturesTable = document.getPicturesTable();
        ListNumbering numbering = new ListNumbering();
        FieldState fields = new FieldState();
        for (int i = 0; i < range.numParagraphs(); i++) {
            Paragraph paragraph = range.getParagraph(i);
            if (paragraph.isInTable()) {
                Table table = range.getTable(paragraph);
                TableContent content = new TableContent();
                for (int r = 0; r < table.numRows(); r++) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < table.getRow(r).numCells(); c++) {
                        cells.add(fields.clean(table.getRow(r).getCell(c).text()).trim());
                    }
                    content.rows.add(cells);
                }
                out.add(content);
                // The table's paragraphs have been read; continue after its last one.
                i += table.numParagraphs() - 1;
                continue;
            }
            TextContent text = new TextContent();
            List<ImageContent> pictures = new ArrayList<>();
            for (int j = 0; j < paragraph.numCharacterRuns(); j++) {
                CharacterRun run = paragraph.getCharacterRun(j);
                if (run.isMarkedDeleted()) continue;
                if (picturesTable.hasPicture(run)) {
                    pictures.add(new ImageContent(picturesTable.extractPicture(run, false).getContent()));
                    continue;
                }
                String runText = fields.clean(run.text());
                if (runText.isEmpty()) continue;
                TextContent.TextSegment segment = new TextContent.TextSegment();
                segment.text = runText;
                segment.bold = run.isBold();
                segment.italic = run.isItalic();
                segment.underline = run.getUnderlineCode() != 0;
                int bgr = run.getIco24();
                // -1 is the automatic colour.
                if (bgr != -1) {
                    segment.color = rgbOfIco24(bgr);
                }
                // HWPF sizes are in half-points.
                segment.fontSize = run.getFontSize() / 2f;
                text.segments.add(segment);
            }
            if (paragraph.isInList()) {
                HWPFList list = paragraph.getList();
                char level = (char) paragraph.getIlvl();
                text.bulletOrNumber = numbering.next("d" + paragraph.getIlfo(), level,
                        docNumberFormat(list.getNumberFormat(level)), list.getNumberText(level));
            }
            if (!text.segments.isEmpty() || pictures.isEmpty()) out.add(text);
            out.addAll(pictures);
        }
    }

    /** A .doc run colour, stored as 0x00BBGGRR, as 0xRRGGBB. */
    static int rgbOfIco24(int bgr) {
        return ((bgr & 0xFF) << 16) | (bgr & 0xFF00) | ((bgr >> 16) & 0xFF);
    }

    /** The .doc list number codes (nfc) as the .docx names used by ListNumbering. */
    private static String docNumberFormat(int nfc) {
        switch (nfc) {
            case 0: return "decimal";
            case 1: return "upperRoman";
            case 2: return "lowerRoman";
            case 3: return "upperLetter";
            case 4: return "lowerLetter";
            case 23: return "bullet";
            case 255: return "none";
            default: return "decimal";
        }
    }

    /**
     * Drops Word's control characters from .doc text: paragraph and cell marks, picture
     * placeholders, and field instructions (between 0x13 and 0x14), keeping field results. The
     * state carries over between runs because a field spans several of them.
     */
    private static final class FieldState {
        private final Deque<Boolean> inInstruction = new ArrayDeque<>();

        String clean(String raw) {
            StringBuilder text = new StringBuilder();
            for (int k = 0; k < raw.length(); k++) {
                char ch = raw.charAt(k);
                if (ch == 0x13) { inInstruction.push(true); continue; }
                if (ch == 0x14) { if (!inInstruction.isEmpty()) { inInstruction.pop(); inInstruction.push(false); } continue; }
                if (ch == 0x15) { if (!inInstruction.isEmpty()) inInstruction.pop(); continue; }
                if (inInstruction.contains(Boolean.TRUE)) continue;
                if (ch == '\r' && k == raw.length() - 1) continue;
                if (ch == '\r' || ch == 0x0B) text.append('\n');
                else if (ch == '\t' || ch == '\n' || ch >= 0x20) text.append(ch);
            }
            return text.toString();
        }
    }

    /**
     * Counts list items per list and level. A level's counter restarts after a paragraph of a
     * higher level of the same list.
     */
    private static final class ListNumbering {
        private final Map<String, int[]> counters = new HashMap<>();

        /**
         * levelText holds the placeholders of levels 1-9 as the characters \u0000-\u0008, as in
         * .doc files.
         */
        String next(String listId, int level, String format, String levelText) {
            if (level < 0 || level > 8) level = 0;
            if ("bullet".equals(format)) return "•";
            if ("none".equals(format)) return null;
            int[] count = counters.get(listId);
            if (count == null) counters.put(listId, count = new int[9]);
            count[level]++;
            for (int deeper = level + 1; deeper < 9; deeper++) count[deeper] = 0;
            if (levelText == null || levelText.isEmpty()) return number(count[level], format) + ".";
            StringBuilder mark = new StringBuilder();
            for (int k = 0; k < levelText.length(); k++) {
                char ch = levelText.charAt(k);
                if (ch <= 8) mark.append(number(count[ch], ch == level ? format : "decimal"));
                else mark.append(ch);
            }
            return mark.toString();
        }

        private static String number(int value, String format) {
            if (format == null) format = "decimal";
            switch (format) {
                case "lowerLetter": return letters(value).toLowerCase(java.util.Locale.ROOT);
                case "upperLetter": return letters(value);
                case "lowerRoman": return roman(value).toLowerCase(java.util.Locale.ROOT);
                case "upperRoman": return roman(value);
                default: return String.valueOf(value);
            }
        }

        /** A, B, … Z, AA, BB … as Word counts letters. */
        private static String letters(int value) {
            if (value <= 0) return String.valueOf(value);
            char letter = (char) ('A' + (value - 1) % 26);
            StringBuilder text = new StringBuilder();
            for (int k = 0; k <= (value - 1) / 26; k++) text.append(letter);
            return text.toString();
        }

        private static String roman(int value) {
            if (value <= 0) return String.valueOf(value);
            int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
            String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
            StringBuilder text = new StringBuilder();
            for (int k = 0; k < values.length; k++) {
                while (value >= values[k]) { value -= values[k]; text.append(symbols[k]); }
            }
            return text.toString();
        }
    }
}
