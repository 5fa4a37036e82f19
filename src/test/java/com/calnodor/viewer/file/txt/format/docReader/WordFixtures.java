/*
 * Builds in memory, with Apache POI, the .docx the viewer tests open. It holds a bold 20 pt
 * heading, a paragraph with plain, italic, underlined and red runs, a two-item bullet list and a
 * two-item numbered list. After those come a 2 by 3 table, an 8 by 6 pixel PNG picture and a final
 * one-item numbered list. Each list call creates its own abstract numbering and number, so the
 * last list counts from 1 again.
 */
package com.calnodor.viewer.file.txt.format.docReader;

import org.apache.poi.xwpf.usermodel.*;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;

/** The test .docx: see DocExtractorClassTest for its items. */
final class WordFixtures {
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 8 by 6 RGB image encoded as PNG gives the picture row real image bytes to
        // decode.
        javax.imageio.ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static byte[] docx() throws Exception {
        XWPFDocument d = new XWPFDocument();
        XWPFParagraph p = d.createParagraph();
        run(p, "Garden Notes").setBold(true);
        // The heading paragraph has just one run, the one created above, so index 0 is the run
        // that gets the size.
        p.getRuns().get(0).setFontSize(20);
        p = d.createParagraph();
        run(p, "Plain ");
        run(p, "italic").setItalic(true);
        run(p, "under").setUnderline(UnderlinePatterns.SINGLE);
        run(p, "red").setColor("FF0000");
        list(d, STNumberFormat.BULLET, "\u2022", "Water daily", "Weed weekly");
        list(d, STNumberFormat.DECIMAL, "%1.", "Dig the bed", "Sow the seeds");
        String[] cells = {"Plant", "Rows", "Seeds", "Carrots", "4", "120"};
        XWPFTable t = d.createTable(2, 3);
        // i / 3 picks the row and i % 3 the column; for example i = 4 gives row 1, column 1, which
        // is "4".
        for (int i = 0; i < 6; i++) t.getRow(i / 3).getCell(i % 3).setText(cells[i]);
        // POI takes the width and height here in EMU; 80000 by 60000 keeps the picture's 8:6
        // shape.
        d.createParagraph().createRun().addPicture(new ByteArrayInputStream(png()),
                Document.PICTURE_TYPE_PNG, "p.png", 80000, 60000);
        list(d, STNumberFormat.DECIMAL, "%1.", "Harvest");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        d.write(out);
        return out.toByteArray();
    }

    private static XWPFRun run(XWPFParagraph p, String text) {
        XWPFRun r = p.createRun();
        r.setText(text);
        return r;
    }

    private static void list(XWPFDocument d, STNumberFormat.Enum format, String mark, String... items) {
        XWPFNumbering numbering = d.createNumbering();
        CTAbstractNum a = CTAbstractNum.Factory.newInstance();
        // The new abstract id is the number of abstract numberings already present, so successive
        // calls get 0, 1 and 2.
        a.setAbstractNumId(BigInteger.valueOf(numbering.getAbstractNums().size()));
        CTLvl level = a.addNewLvl();
        level.setIlvl(BigInteger.ZERO);
        level.addNewNumFmt().setVal(format);
        // The level text is what precedes each item: the bullet character itself, or "%1." for the
        // level-0 counter followed by a period.
        level.addNewLvlText().setVal(mark);
        BigInteger id = numbering.addNum(numbering.addAbstractNum(new XWPFAbstractNum(a)));
        for (String item : items) {
            XWPFParagraph p = run(d.createParagraph(), item).getParagraph();
            p.setNumID(id);
            p.setNumILvl(BigInteger.ZERO);
        }
    }
}
