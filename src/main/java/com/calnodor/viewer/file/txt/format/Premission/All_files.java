/*
 * Finds every file of one chosen kind under shared storage and shows the results in a three-column
 * grid; tapping a file opens it in a viewer. onCreate fixes the kind and sets up the grid, then
 * checkStoragePermissions either loads at once or asks for access. The answer comes back through
 * onRequestPermissionsResult before Android 11, or through onActivityResult on Android 11 and up,
 * and each grant path ends in loadFiles. loadFiles runs collect's recursive walk on one background
 * thread and hands the result to the UI thread, where it replaces the shared files list that
 * FilesAdapter reads.
 */
package com.calnodor.viewer.file.txt.format.Premission;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.RtfReader.rtf_screen;
import com.calnodor.viewer.file.txt.format.TxtReader.TxtReader;
import com.calnodor.viewer.file.txt.format.docReader.doc_Viewer;
import com.calnodor.viewer.file.txt.format.otherFormats.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the TXT, RTF or Word files ("doc" means .doc and .docx) found in shared storage, as chosen
 * by the Drawer_My_Activity.EXTRA_FILE_TYPE extra, and opens a tapped file in its viewer.
 */
public class All_files extends AppCompatActivity {

    /**
     * One request code serves both the runtime permission request and the settings screen, so both
     * result callbacks filter on it.
     */
    private static final int STORAGE_PERMISSION_CODE = 1001;

    /**
     * Read by FilesAdapter and written only inside loadFiles' UI-thread block, so the adapter
     * never sees it change during layout.
     */
    private final List<FileItem> files = new ArrayList<>();
    /**
     * With a single thread, a second loadFiles call waits behind the first instead of walking
     * storage in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RecyclerView recyclerView;
    /**
     * Always lower case and never null after onCreate; collect treats "doc" as both .doc and
     * .docx.
     */
    private String fileType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_files);
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

        String type = getIntent().getStringExtra(Drawer_My_Activity.EXTRA_FILE_TYPE);
        // A missing extra falls back to "txt". The value is lowered so that "RTF" matches the
        // lowered extensions from extension().
        fileType = type == null ? "txt" : type.toLowerCase(Locale.ROOT);
        recyclerView = findViewById(R.id.recyclerViewFiles);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new FilesAdapter());
        // Must come after the adapter is set, because the result of loadFiles calls
        // recyclerView.getAdapter().
        checkStoragePermissions();
    }

    /** As in other_formats: the all-files settings screen on Android 11+, the runtime permission before. */
    private void checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, STORAGE_PERMISSION_CODE);
            } else {
                loadFiles();
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        } else {
            loadFiles();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != STORAGE_PERMISSION_CODE) return;
        // The result array can be empty when the request is cancelled, so its length is checked
        // before the first entry is read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFiles();
        } else {
            Toast.makeText(this, "Storage permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings route is only started on Android 11 and up, and isExternalStorageManager
        // exists only there. The grant is read from the permission itself, not from resultCode.
        if (requestCode != STORAGE_PERMISSION_CODE || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        if (Environment.isExternalStorageManager()) {
            loadFiles();
        } else {
            Toast.makeText(this, "Storage permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /** Walks shared storage off the main thread; the list is changed only on the UI thread. */
    private void loadFiles() {
        executor.execute(() -> {
            List<FileItem> found = new ArrayList<>();
            // Each call walks the whole tree from the storage root into a fresh list, so results
            // never pile up across calls.
            collect(Environment.getExternalStorageDirectory(), found);
            runOnUiThread(() -> {
                // The scan can outlast the screen, so the views of a finishing or destroyed
                // activity are left alone.
                if (isFinishing() || isDestroyed()) return;
                // The contents are swapped rather than the list, so the adapter keeps reading the
                // same object. An empty result names the kind, e.g. "No RTF files found".
                files.clear();
                files.addAll(found);
                recyclerView.getAdapter().notifyDataSetChanged();
                if (found.isEmpty()) {
                    Toast.makeText(this, "No " + fileType.toUpperCase(Locale.ROOT) + " files found",
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void collect(File dir, List<FileItem> out) {
        // listFiles gives null for an unreadable folder, which ends that branch quietly.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File file : children) {
            // Hidden entries are skipped whole, so nothing under a hidden folder is listed.
            if (file.isHidden()) continue;
            if (file.isDirectory()) {
                collect(file, out);
            } else {
                String ext = extension(file.getName());
                // Example: with fileType "doc", "Report.DOCX" yields ext "docx" and matches; with
                // "txt", only ext "txt" matches.
                boolean match = "doc".equals(fileType)
                        ? ext.equals("doc") || ext.equals("docx")
                        : ext.equals(fileType);
                if (match) out.add(new FileItem(file.getName(), file.getAbsolutePath(), ext));
            }
        }
    }

    private static String extension(String name) {
        // Takes what follows the last dot and lowers it: "a.tar.GZ" gives "gz". A name with no dot
        // yields the whole name, because lastIndexOf returns -1 and the substring then starts at
        // 0.
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private void open(FileItem item) {
        // Any kind other than "txt" or "rtf" goes to doc_Viewer. Every viewer receives the
        // absolute path as "file_path".
        Class<?> viewer = "txt".equals(fileType) ? TxtReader.class
                : "rtf".equals(fileType) ? rtf_screen.class : doc_Viewer.class;
        startActivity(new Intent(this, viewer).putExtra("file_path", item.getFilePath()));
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a scan that is still running; its UI callback is also stopped by
        // the isFinishing check in loadFiles.
        executor.shutdownNow();
        super.onDestroy();
    }

    private final class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.Holder> {

        final class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name, size, date;

            Holder(View v) {
                super(v);
                icon = v.findViewById(R.id.imageViewOptions);
                name = v.findViewById(R.id.textViewFileName);
                size = v.findViewById(R.id.textViewFileSize);
                date = v.findViewById(R.id.textViewFileDate);
                // The row's menu belongs to the other-formats list.
                v.findViewById(R.id.popmenu).setVisibility(View.GONE);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.all_files_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Size and date are read from disk at each bind, so they reflect changes made after
            // the scan. For a file deleted since the scan, File reports 0 for both.
            FileItem item = files.get(position);
            File file = new File(item.getFilePath());
            holder.name.setText(item.getFileName());
            holder.size.setText(Formatter.formatShortFileSize(All_files.this, file.length()));
            holder.date.setText(DateFormat.getDateFormat(All_files.this).format(file.lastModified()));
            String type = item.getFileType();
            // The icon follows each file's own extension, not fileType, so a "doc" list shows
            // .docx and .doc files with different icons.
            holder.icon.setImageResource(type.equals("txt") ? R.drawable.txticon
                    : type.equals("rtf") ? R.drawable.rtf
                    : type.equals("docx") ? R.drawable.docx : R.drawable.doc);
            // The listener captures this row's item, so rebinding a recycled row replaces it with
            // the new item.
            holder.itemView.setOnClickListener(v -> open(item));
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }
}
