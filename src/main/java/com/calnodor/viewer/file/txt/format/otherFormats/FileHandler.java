/*
 * Displays the file named by the FILE_PATH extra. onCreate sets the file name as title and a
 * per-type viewer name as subtitle, and checks that the file exists. It then reads the file as
 * UTF-8 on a background thread and posts the result back to the main thread. HTML text is loaded
 * into the web view; every other type, and every error or empty-file message, goes to the text
 * view in the scroll container that showMessage brings forward. The Up arrow and back both end
 * through finishReadingSession.
 */
package com.calnodor.viewer.file.txt.format.otherFormats;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calnodor.viewer.file.txt.format.Premission.EdgeToEdgeHelper;
import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.yandex.YandexAdManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shows one file from the "FILE_PATH" extra: an HTML file as a page in the web view, any other
 * type as plain text.
 */
public class FileHandler extends AppCompatActivity {

    private WebView webView;
    private TextView textView;
    private View contentScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_handler);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webView);
        textView = findViewById(R.id.textView);
        contentScroll = findViewById(R.id.contentScroll);

        String filePath = getIntent().getStringExtra("FILE_PATH");
        if (filePath == null) {
            showMessage("No file was provided");
            return;
        }
        File file = new File(filePath);
        String name = file.getName();
        // Takes everything after the last dot, lower-cased, so "page.HTML" gives "html". A name
        // without a dot has lastIndexOf -1, so the whole name becomes the type and matches no
        // viewer.
        String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // 0 means the type has no viewer name and no subtitle is set.
        int viewerTitle = viewerTitle(type);
        // The file name is the title and the type's viewer name the subtitle.
        setTitle(name);
        if (viewerTitle != 0 && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(viewerTitle);
        }

        // Checked after the title is set, so a missing file still shows its name.
        if (!file.isFile()) {
            showMessage("File not found");
            return;
        }
        textView.setText(R.string.Loading_______);
        new Thread(() -> {
            String content;
            try {
                content = readFile(file);
            } catch (IOException e) {
                // A read failure becomes null, which the main-thread step turns into an error
                // message.
                content = null;
            }
            // A copy assigned once, because the lambda cannot capture content, which is assigned
            // twice.
            String result = content;
            runOnUiThread(() -> {
                // The activity may have closed during the read; its views are then left alone.
                if (isFinishing() || isDestroyed()) return;
                if (result == null) {
                    showMessage("Could not read the file");
                } else if (type.equals("html")) {
                    contentScroll.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // Using the parent folder with a trailing slash as base URL lets relative
                    // links and images in the page resolve against the file's own folder.
                    webView.loadDataWithBaseURL(Uri.fromFile(file.getParentFile()) + "/", result,
                            "text/html", "UTF-8", null);
                } else {
                    textView.setText(result.isEmpty() ? "File is empty" : result);
                }
            });
        }).start();
    }

    private int viewerTitle(String type) {
        switch (type) {
            case "html":
                return R.string.html_viewer;
            case "css":
                return R.string.css_viewer;
            case "csv":
                return R.string.csv_viewer;
            case "php":
                return R.string.php_viewer;
            case "json":
                return R.string.json_viewer;
            case "xml":
                return R.string.xml_viewer;
            default:
                return 0;
        }
    }

    /**
     * Reads the whole file in 8192-character chunks; malformed UTF-8 bytes are replaced by the
     * decoder rather than raising an error.
     */
    private static String readFile(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) builder.append(buffer, 0, count);
        }
        return builder.toString();
    }

    /**
     * Brings the scroll container forward over the web view, because the layout can show either
     * one.
     */
    private void showMessage(String message) {
        webView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        textView.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate ends the session the same way as back.
        if (item.getItemId() == android.R.id.home) {
            YandexAdManager.finishReadingSession(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the session is ended only through finishReadingSession.
        YandexAdManager.finishReadingSession(this);
    }
}
