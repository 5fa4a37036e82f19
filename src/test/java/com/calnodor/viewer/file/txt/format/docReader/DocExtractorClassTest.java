/*
 * Plain JUnit tests of DocExtractorClass.extractWordContent on a generated .docx and on a stored
 * .doc resource. describe turns the extracted items into one text line each, and the whole string
 * is compared.
 */
package com.calnodor.viewer.file.txt.format.docReader;

import static org.junit.Assert.*;

import com.calnodor.viewer.file.txt.format.docReader.DocExtractorClass.*;

import org.junit.Test;

import java.io.*;
import java.util.List;

public class DocExtractorClassTest {

    /** A line per item: mark {text/B/I/U/colour/size} per run; tables as toString. */
    private static String describe(List<Object> items) {
        // Text items print an optional list mark, then each run as {text/B/I/U/colour/size}. An
        // image prints bytes 1 to 3 of its data, which is "PNG" for a PNG file. Anything else,
        // such as a table, prints through toString with one row per line.
        StringBuilder b = new StringBuilder();
        for (Object o : items) {
            if (o instanceof TextContent) {
                TextContent t = (TextContent) o;
                if (t.bulletOrNumber != null) b.append(t.bulletOrNumber).append(' ');
                for (TextContent.TextSegment s : t.segments) {
                    // Colour prints as six hex digits, for example 0xFF0000 → FF0000. Size prints
                    // as a whole number and only when non-zero, for example 20.0 → 20.
                    b.append('{').append(s.text).append(s.bold ? "/B" : "").append(s.italic ? "/I" : "")
                            .append(s.underline ? "/U" : "").append(s.color == null ? "" : String.format("/%06X", s.color))
                            .append(s.fontSize == 0 ? "" : "/" + (int) s.fontSize).append('}');
                }
            } else if (o instanceof ImageContent) {
                b.append(new String(((ImageContent) o).data, 1, 3)).append(" picture");
            } else {
                b.append(o);
            }
            b.append('\n');
        }
        return b.toString();
    }

    @Test
    public void docxGivesItemsInOrderWithRunStylesListMarksTableAndPicture() throws Exception {
        // Numbers count per list: the last list starts again at 1.
        assertEquals("{Garden Notes/B/20}\n{Plain }{italic/I}{under/U}{red/FF0000}\n"
                + "• {Water daily}\n• {Weed weekly}\n1. {Dig the bed}\n2. {Sow the seeds}\n"
                + "Plant | Rows | Seeds\nCarrots | 4 | 120\nPNG picture\n1. {Harvest}\n",
                describe(DocExtractorClass.extractWordContent(new ByteArrayInputStream(WordFixtures.docx()), true).content));
    }

    /** styled.doc was saved by LibreOffice from a .docx like the fixture, with a 2x2 table. */
    @Test
    public void docGivesItemsInOrderWithRunStylesListMarksTableAndPicture() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/docReader/styled.doc")) {
            // Unlike the .docx, every run here carries size 11, the numbered list comes before the
            // bullets, and the table has two columns.
            assertEquals("{Garden Notes/B/20}\n{Plain /11}{italic/I/11}{ and /11}{underlined/U/11}{ and /11}"
                    + "{red/FF0000/11}\n1. {Dig the bed/11}\n2. {Sow the seeds/11}\n• {Water daily/11}\n"
                    + "• {Weed weekly/11}\nPlant | Rows\nCarrots | 4\nPNG picture\n{The end/11}\n",
                    describe(DocExtractorClass.extractWordContent(in, false).content));
        }
    }
}
