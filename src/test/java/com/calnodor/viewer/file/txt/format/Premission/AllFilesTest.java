/*
 * Robolectric tests of the All_files list screen. Each test writes one-byte files under a test
 * external-storage root and opens All_files with a file-type extra. It then binds every adapter
 * row, clicks it, and compares the shown name, the started viewer class and its file_path with the
 * expected set. The tests cover filtering per type, the toast for an empty result, and the
 * all-files-access prompt followed by listing once access is granted.
 */
package com.calnodor.viewer.file.txt.format.Premission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.Host;
import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.RtfReader.rtf_screen;
import com.calnodor.viewer.file.txt.format.TxtReader.TxtReader;
import com.calnodor.viewer.file.txt.format.docReader.doc_Viewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AllFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void setUp() {
        // Registers a test external directory, so getExternalStorageDirectory returns a writable
        // folder.
        ShadowEnvironment.addExternalDir("sdcard");
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates any missing parent folders, so paths such as "Docs/old/e.docx" work.
     */
    private File make(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes());
        return file;
    }

    /**
     * setup drives the activity through create, start and resume before it is returned.
     */
    private All_files open(String type) {
        return Robolectric.buildActivity(All_files.class, new Intent(context, All_files.class)
                .putExtra(Drawer_My_Activity.EXTRA_FILE_TYPE, type)).setup().get();
    }

    /** Binds every row, taps it, and gives "name -> viewer file_path" for each. */
    private static Set<String> tapAll(Activity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerViewFiles);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The list fills after setup returns; waitFor runs main-looper posts until rows appear.
        Host.waitFor(() -> adapter.getItemCount() > 0);
        // A sorted set makes the comparison ignore the order of the rows.
        Set<String> rows = new TreeSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is used for every row.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            row.itemView.performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is read
            // exactly once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            rows.add(((TextView) row.itemView.findViewById(R.id.textViewFileName)).getText() + " -> "
                    + started.getComponent().getClassName() + " " + started.getStringExtra("file_path"));
        }
        return rows;
    }

    private static Set<String> rows(String viewer, File... files) {
        Set<String> rows = new TreeSet<>();
        for (File f : files) rows.add(f.getName() + " -> " + viewer + " " + f.getAbsolutePath());
        return rows;
    }

    @Test
    public void eachListShowsItsTypeOnlyAndOpensItsViewer() throws Exception {
        // "b.TXT" checks that the extension match ignores case; the Docs folders check that
        // subfolders are searched.
        File a = make("a.txt"), b = make("Docs/b.TXT"), c = make("c.rtf");
        File d = make("d.doc"), e = make("Docs/old/e.docx");
        // The pdf and the dot-prefixed file must appear in no list.
        make("f.pdf");
        make(".hidden.txt");
        assertEquals(rows(TxtReader.class.getName(), a, b), tapAll(open("txt")));
        assertEquals(rows(rtf_screen.class.getName(), c), tapAll(open("rtf")));
        // The "doc" list also takes the .docx file.
        assertEquals(rows(doc_Viewer.class.getName(), d, e), tapAll(open("doc")));
    }

    @Test
    public void emptyFolderSaysThereAreNone() throws Exception {
        // A txt file exists, so the rtf list is empty even though the folder is not.
        make("a.txt");
        All_files activity = open("rtf");
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No RTF files found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerViewFiles)).getAdapter().getItemCount());
    }

    @Test
    public void asksForAllFilesAccessAndListsOnceGranted() throws Exception {
        File a = make("a.txt");
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // MODE_IGNORED denies all-files access, so opening the list should start the settings
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_IGNORED);
        All_files activity = open("txt");
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Simulates returning from settings after the grant; the activity must then list the
        // files.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(rows(TxtReader.class.getName(), a), tapAll(activity));
    }
}
