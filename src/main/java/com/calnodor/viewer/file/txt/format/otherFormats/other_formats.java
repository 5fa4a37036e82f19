/*
 * Lists the files of one extension, given by the "file_type" intent extra, in a three-column grid
 * with a search box that filters the adapter. Once storage access is confirmed, loadFiles scans on
 * a worker thread. It asks MediaStore first and walks external storage only when MediaStore
 * returns nothing. Then, on the UI thread, it refills the shared fileList and attaches a new
 * adapter over it. On Android 11 and later access is all-files access granted in system settings,
 * and on older versions it is the READ_EXTERNAL_STORAGE runtime permission. Each grant path ends
 * in loadFiles, and a spinner dialog covers every scan.
 */
package com.calnodor.viewer.file.txt.format.otherFormats;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.calnodor.viewer.file.txt.format.Premission.EdgeToEdgeHelper;
import com.calnodor.viewer.file.txt.format.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class other_formats extends AppCompatActivity {

    private RecyclerView recyclerView;
    private FileAdapter fileAdapter;
    /**
     * Shared by every adapter built here; loadFiles clears and refills it in place on the UI
     * thread, so each adapter over it sees the same items.
     */
    private List<FileItem> fileList;
    private static final String TAG = "OtherFormatsActivity";
    private static final int STORAGE_PERMISSION_CODE = 1001;
    /**
     * Extension without a dot, such as "csv"; it drives the MediaStore query, both suffix checks
     * and the user messages.
     */
    private String selectedFileType;
    /**
     * Created and dismissed only inside runOnUiThread, so the worker thread never touches the
     * dialog directly.
     */
    private ProgressDialog progressDialog;
    private ExecutorService executorService;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_formats);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        // Must exist before setupRecyclerView, because the first adapter is built over this list.
        fileList = new ArrayList<>();

        // Get the selected file type from intent
        selectedFileType = getIntent().getStringExtra("file_type");

        setupRecyclerView();
        checkStoragePermissions();

        // Setup search functionality
        EditText searchBar = findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field is read on each keystroke, so after loadFiles swaps in a new adapter
                // the search filters the one the grid actually shows.
                fileAdapter.getFilter().filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        fileAdapter = new FileAdapter(this, fileList);
        executorService = Executors.newSingleThreadExecutor();
    }

    private void checkStoragePermissions() {
        // API 30 and above answers through onActivityResult, and older versions through
        // onRequestPermissionsResult; both use request code 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // The "package:" URI makes settings open this app's own toggle instead of the
                // general list.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, STORAGE_PERMISSION_CODE);
            } else {
                loadFiles();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_CODE);
            } else {
                loadFiles();
            }
        }
    }

    private void loadFiles() {
        showProgressDialog();

        // The scan runs off the main thread because walking all of external storage can take long.
        new Thread(() -> {
            try {
                // Try multiple methods to find files
                List<FileItem> foundFiles = findFilesByMultipleMethods(selectedFileType);

                // The list and adapter are changed only here on the UI thread, after the worker
                // has finished building foundFiles.
                runOnUiThread(() -> {
                    fileList.clear();
                    fileList.addAll(foundFiles);

                    // Update the adapter
                    fileAdapter.notifyDataSetChanged();
                    dismissProgressDialog();

                    // An empty result still clears the old list; the toast uses the raw extension,
                    // e.g. "No csv files found".
                    if (foundFiles.isEmpty()) {
                        Toast.makeText(other_formats.this,
                                        "No " + selectedFileType + " files found",
                                        Toast.LENGTH_SHORT).show();

                    }

                    // Until the first scan finishes the grid has no adapter; here a fresh one over
                    // the same fileList is attached.
                    fileAdapter = new FileAdapter(this, fileList);
                    recyclerView.setAdapter(fileAdapter);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(other_formats.this,
                                    "Error loading files: " + e.getMessage(),
                                    Toast.LENGTH_SHORT)
                            .show();
                    dismissProgressDialog();
                });
            }
        })
                .start();
    }

    /**
     * The walk runs only when MediaStore found zero files, e.g. two indexed CSVs skip the walk
     * even if more exist on disk. An exception keeps what was collected so far.
     */
    private List<FileItem> findFilesByMultipleMethods(String fileType) {
        List<FileItem> results = new ArrayList<>();

        try {
            // Method 1: MediaStore
            List<File> mediaStoreFiles = getFilesByMediaStore(fileType);
            for (File file : mediaStoreFiles) {
                // Each hit becomes a FileItem of name, absolute path and the label from
                // getFileType.
                results.add(new FileItem(file.getName(), file.getAbsolutePath(), getFileType(file)));
            }

            // Method 2: File system search (only if MediaStore found nothing)
            if (results.isEmpty()) {
                List<File> fileSystemFiles = searchFileSystemForFiles(fileType);
                for (File file : fileSystemFiles) {
                    results.add(new FileItem(file.getName(), file.getAbsolutePath(), getFileType(file)));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error finding files: ", e);
        }

        return results;
    }

    private List<File> getFilesByMediaStore(String fileType) {
        List<File> results = new ArrayList<>();
        Uri queryUri = MediaStore.Files.getContentUri("external");

        String[] projection = {MediaStore.Files.FileColumns.DATA};
        // Two OR'ed clauses, one on MIME type and one on path suffix; selectionArgs binds them in
        // that order.
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?";

        String mimeType = getMimeTypeForExtension(fileType);
        // For "json" this binds "%application/json%" and "%.json".
        String[] selectionArgs = {"%" + mimeType + "%", "%." + fileType};

        try (Cursor cursor = getContentResolver().query(queryUri, projection, selection, selectionArgs, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    File file = new File(filePath);
                    // The MIME clause can match other extensions, e.g. a ".htm" file typed
                    // text/html, so the name suffix is checked again case-insensitively.
                    if (file.getName().toLowerCase().endsWith("." + fileType.toLowerCase())) {
                        results.add(file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error querying MediaStore: ", e);
        }

        return results;
    }

    /**
     * Hidden entries fail the filter, so hidden directories such as ".thumbnails" are never
     * entered.
     */
    private List<File> searchFileSystemForFiles(String fileType) {
        File root = Environment.getExternalStorageDirectory();

        // Directories pass the filter so the search descends into them
        return findFilesRecursively(root, file ->
                !file.isHidden()
                        && (file.isDirectory()
                        || (file.isFile()
                        && file.getName().toLowerCase().endsWith("." + fileType.toLowerCase())))
        );
    }

    /**
     * Depth-first walk; listFiles returns null for unreadable directories, which then add nothing.
     */
    private List<File> findFilesRecursively(File directory, FileFilter filter) {
        List<File> matches = new ArrayList<>();
        File[] files = directory.listFiles(filter);

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    matches.addAll(findFilesRecursively(file, filter));
                } else {
                    matches.add(file);
                }
            }
        }

        return matches;
    }

    private String getMimeTypeForExtension(String extension) {
        // Lowercased first, so "CSV" maps the same as "csv".
        switch (extension.toLowerCase()) {
            case "csv":
                return "text/csv";
            case "json":
                return "application/json";
            case "xml":
                return "application/xml";
            case "html":
                return "text/html";
            case "css":
                return "text/css";
            case "php":
                return "application/x-httpd-php";
            default:
                return "*/*";
        }
    }

    private String getFileType(File file) {
        // Lowercased so "Report.CSV" yields "CSV"; the checks compare suffixes only.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".csv")) return "CSV";
        if (name.endsWith(".json")) return "JSON";
        if (name.endsWith(".xml")) return "XML";
        if (name.endsWith(".html")) return "HTML";
        if (name.endsWith(".php")) return "PHP";
        if (name.endsWith(".css")) return "CSS";
        // Reached for extensions outside the six above, e.g. when the requested type is "txt".
        return "Unknown";
    }

    private void showProgressDialog() {
        // Wrapped in runOnUiThread so it can be called from any thread; on the main thread it runs
        // at once.
        runOnUiThread(() -> {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Scanning " + selectedFileType.toUpperCase() + " files...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be dismissed by the user; only dismissProgressDialog closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        });
    }

    private void dismissProgressDialog() {
        runOnUiThread(() -> {
            // The null check covers a dismiss before any show, and isShowing avoids dismissing
            // twice.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    private void showNoFilesFound() {
        Toast.makeText(this,
                        "No " + selectedFileType.toUpperCase() + " files found",
                        Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE) {
            // The grant array is empty when the request was interrupted, which is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadFiles();
            } else {
                Toast.makeText(this, "Storage permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == STORAGE_PERMISSION_CODE) {
            // Only API 30 and above sends the settings intent, so on older versions a result with
            // this code is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The settings screen returns no grant, so the real access state is re-checked and
                // resultCode is not used.
                if (Environment.isExternalStorageManager()) {
                    loadFiles();
                } else {
                    Toast.makeText(this, "Storage permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A scan still running would leave its dialog on the closed window.
        dismissProgressDialog();
        super.onDestroy();
        if (executorService != null) {
            executorService.shutdown();
        }
    }

}
