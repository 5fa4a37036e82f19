package com.calnodor.viewer.file.txt.format.TxtReader;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.OutputStream;

// SKELETON: to be written
public class TxtReader extends AppCompatActivity {

    public static final class PdfTextRenderer {
        public static void render(String text, String title, OutputStream out) throws IOException {
            throw new IOException("SKELETON");
        }
    }
}
