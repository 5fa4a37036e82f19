package com.calnodor.viewer.file.txt.format.docReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be written
public class DocExtractorClass {

    public static class ExtractionResult {
        public final List<Object> content = new ArrayList<>();
    }

    public static class TextContent {
        public String bulletOrNumber;
        public final List<TextSegment> segments = new ArrayList<>();

        public static class TextSegment {
            public String text;
        }
    }

    public static class TableContent {
        public final List<List<String>> rows = new ArrayList<>();
    }

    public static class ImageContent {
    }

    public static ExtractionResult extractWordContent(InputStream in, boolean isDocx) throws IOException {
        throw new IOException("SKELETON");
    }
}
