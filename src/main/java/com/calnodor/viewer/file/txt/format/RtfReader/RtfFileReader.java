/*
 * Converts an RTF document behind a content Uri into plain text and always returns a String, never
 * throwing. The stream is opened through the ContentResolver and wrapped in a byte-counting
 * filter. It is then fed to the rtfparserkit standard parser, which pushes its events into a
 * string converter. The converter's accumulated text is the result. Any failure, including the
 * size cap tripping, becomes a message starting with "Error parsing RTF file:" instead.
 */
package com.calnodor.viewer.file.txt.format.RtfReader;

import android.content.Context;
import android.net.Uri;

import com.rtfparserkit.converter.text.StringTextConverter;
import com.rtfparserkit.parser.IRtfParser;
import com.rtfparserkit.parser.RtfStreamSource;
import com.rtfparserkit.parser.standard.StandardRtfParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RtfFileReader {

    /**
     * Cap on bytes read from the source: 5 * 1024 * 1024 = 5,242,880.
     */
    private static final long MAX_RTF_BYTES = 5L * 1024L * 1024L;

    /**
     * Success and failure share the return type, so callers see errors only as message text.
     */
    public static String readRtfFile(Context context, Uri fileUri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri)) {
            // ContentResolver.openInputStream can return null, so that case gets its own message
            // rather than a NullPointerException.
            if (inputStream == null) {
                return "Error parsing RTF file: Unable to open file";
            }

            // Wrapping before the parser sees the stream makes oversized input abort mid-parse
            // with an IOException, which the generic catch below turns into a message.
            LimitedInputStream limitedStream = new LimitedInputStream(inputStream, MAX_RTF_BYTES);

            RtfStreamSource rtfStreamSource = new RtfStreamSource(limitedStream);
            IRtfParser parser = new StandardRtfParser();
            StringTextConverter converter = new StringTextConverter();

            parser.parse(rtfStreamSource, converter);

            return converter.getText();
        } catch (OutOfMemoryError e) {
            return "Error parsing RTF file: Document is too complex";
        } catch (Exception e) {
            return "Error parsing RTF file: " + e.getMessage();
        }
    }

    // Fails the read once more than the allowed number of bytes has been consumed.
    private static final class LimitedInputStream extends FilterInputStream {
        private final long maximum;
        /**
         * Bytes returned to the reader so far, summed across both read overloads.
         */
        private long count;

        LimitedInputStream(InputStream inputStream, long maximum) {
            super(inputStream);
            this.maximum = maximum;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value != -1) {
                count++;
                // Checked after incrementing, so exactly maximum bytes pass and byte maximum + 1
                // throws.
                if (count > maximum) {
                    throw new IOException("RTF file is larger than 5 MB");
                }
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // Only positive counts are added; end of stream (-1) and empty reads (0) leave the
            // total unchanged.
            if (read > 0) {
                count += read;
                if (count > maximum) {
                    throw new IOException("RTF file is larger than 5 MB");
                }
            }
            return read;
        }
    }
}
