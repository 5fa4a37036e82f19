/*
 * Tests the list screens for other text formats under Robolectric. setUp writes three .csv files
 * (one in a subfolder), a .json file and an .html file to emulated external storage. openList goes
 * from the tile home screen, through the intent a tile starts, to the list activity. Helpers read
 * the grid's file names in sorted order and drive each row's popup menu to rename, delete or
 * share. Every helper that confirms a dialog idles the main looper so the result is applied before
 * the assertions. The tests check listing by type, filtering, opening files in the viewer, rename
 * and delete outcomes and toasts, and the scan dialog closing when the screen is left.
 */
package com.calnodor.viewer.file.txt.format.otherFormats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.Host;
import com.calnodor.viewer.file.txt.format.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OtherFormatsTest {
    /**
     * Set in setUp to the emulated external storage root that all fixtures and file checks use.
     */
    private File root;
    /**
     * Replaced with grid by every openList call, so helpers always act on the most recently opened
     * list.
     */
    private other_formats list;
    private RecyclerView grid;

    @Before
    public void setUp() throws IOException {
        // Gives Robolectric an external storage directory, so the root below exists to write into.
        ShadowEnvironment.addExternalDir("sdcard");
        root = Environment.getExternalStorageDirectory();
        // Files of mixed case, plus one nested in Docs, let the tests check that listing goes by
        // extension, reaches subfolders, and that filtering ignores case.
        write("notes.csv", "name,qty\npen,2");
        write("Sales.csv", "a,b");
        write("Docs/summary.csv", "x,y");
        write("data.json", "{\"k\": 1}");
        write("page.html", "<h1>Hello</h1>");
    }

    private void write(String path, String text) throws IOException {
        File f = new File(root, path);
        // Creates Docs for the nested file; for top-level files the parent is the root, which
        // already exists.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
    }

    /** Home of the tiles → tile tap → the list screen with the intent the tile started. */
    private void openList(int tile) {
        otherFormatScreen screen = Robolectric.buildActivity(otherFormatScreen.class).setup().get();
        screen.findViewById(tile).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The tile must start the list activity; that same intent, with whatever extras the tile
        // put in, then builds it.
        assertEquals(other_formats.class.getName(), intent.getComponent().getClassName());
        list = Robolectric.buildActivity(other_formats.class, intent).setup().get();
        grid = list.findViewById(R.id.recyclerView);
        Host.waitFor(() -> grid.getAdapter() != null);
    }

    private List<String> names() {
        // Idles first so pending adapter changes are laid out. Only attached children are read,
        // and sorting makes the check independent of grid order. Sales.csv sorts before notes.csv
        // because upper case comes first.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(nameAt(i));
        }
        Collections.sort(out);
        return out;
    }

    private String nameAt(int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.textViewFileName)).getText().toString();
    }

    private View row(String name) {
        // Matches by exact displayed name among attached rows, and throws if no row shows it.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (nameAt(i).equals(name)) return grid.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private void search(String text) {
        ((EditText) list.findViewById(R.id.searchBar)).setText(text);
    }

    private AlertDialog menu(String name, int option) {
        // Opens the row's popup, fires the chosen item, and returns the latest alert dialog; the
        // share test ignores this return value.
        row(name).findViewById(R.id.popmenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().performIdentifierAction(option, 0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rename(String name, String newName) {
        AlertDialog dialog = menu(name, R.id.option_rename);
        ((EditText) shadowOf(dialog).getView()).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void delete(String name) {
        menu(name, R.id.option_delete).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FileHandler open(String name) {
        // Tapping a row starts the viewer, and that intent is used to build the FileHandler
        // activity.
        row(name).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(FileHandler.class, intent).setup().get();
    }

    @Test
    public void eachTileListsOnlyItsType() {
        // summary.csv, inside Docs, shows that the scan reaches subfolders; xml, with no files
        // written, gives an empty grid and a toast.
        openList(R.id.csv);
        assertEquals(Arrays.asList("Sales.csv", "notes.csv", "summary.csv"), names());
        openList(R.id.json);
        assertEquals(Collections.singletonList("data.json"), names());
        openList(R.id.html);
        assertEquals(Collections.singletonList("page.html"), names());
        openList(R.id.xml);
        assertEquals(Collections.emptyList(), names());
        assertEquals("No xml files found", ShadowToast.getTextOfLatestToast());
    }

    /** A MediaStore whose query waits until the test lets it answer, so the scan stays running. */
    public static class HeldMediaStore extends ContentProvider {
        /**
         * Static and one-shot: once counted down, later queries in the same JVM return at once. A
         * five-second timeout keeps a query from blocking forever, and await's result is ignored.
         */
        static final CountDownLatch answer = new CountDownLatch(1);
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void leavingDuringTheScanClosesItsDialog() {
        // Registers the held provider under the media store authority, so the scan's query blocks
        // and its dialog stays visible.
        Robolectric.setupContentProvider(HeldMediaStore.class, MediaStore.AUTHORITY);
        Intent intent = new Intent().putExtra("file_type", "csv");
        org.robolectric.android.controller.ActivityController<other_formats> screen =
                Robolectric.buildActivity(other_formats.class, intent).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The activity is torn down while the query is still waiting; releasing the query
        // afterwards lets the scan end late, and its dialog must not be showing.
        screen.pause().stop().destroy();
        HeldMediaStore.answer.countDown();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void typingFiltersGridAndClearingRestoresIt() {
        openList(R.id.csv);
        search("not");
        // Filtering is not applied synchronously, so the test waits for the grid to settle.
        Host.waitFor(() -> names().equals(Collections.singletonList("notes.csv")));
        search("");
        Host.waitFor(() -> names().size() == 3);
    }

    @Test
    public void tapOpensFileAndShowsContent() {
        openList(R.id.csv);
        FileHandler csv = open("notes.csv");
        TextView text = csv.findViewById(R.id.textView);
        // CSV content is shown as raw text, exactly as written.
        Host.waitFor(() -> text.getText().toString().equals("name,qty\npen,2"));
        assertEquals("notes.csv", csv.getTitle().toString());
        assertEquals("CSV Viewer", csv.getSupportActionBar().getSubtitle().toString());
        // Back is expected to finish the viewer.
        csv.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(csv.isFinishing());

        openList(R.id.html);
        FileHandler html = open("page.html");
        WebView web = html.findViewById(R.id.webView);
        // HTML is loaded into the WebView with a base URL rather than shown as text.
        Host.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals("<h1>Hello</h1>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void renameChangesFileAndRow() {
        openList(R.id.csv);
        // Spaces around the new name are trimmed: the file becomes stock.csv with its content
        // unchanged.
        rename("notes.csv", " stock.csv ");
        assertFalse(new File(root, "notes.csv").exists());
        assertEquals("name,qty\npen,2", read(new File(root, "stock.csv")));
        assertEquals(Arrays.asList("Sales.csv", "stock.csv", "summary.csv"), names());

        // A name that trims to nothing is refused and the file stays.
        rename("stock.csv", "   ");
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "stock.csv").exists());
    }

    @Test
    public void deleteRemovesFileAndRow() {
        openList(R.id.json);
        delete("data.json");
        assertFalse(new File(root, "data.json").exists());
        // Deleting the only json file leaves an empty grid.
        assertEquals(Collections.emptyList(), names());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStartsChooserWithProviderUri() {
        openList(R.id.json);
        menu("data.json", R.id.option_share);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI served under the package name plus ".provider", not a file
        // URI.
        assertEquals(list.getPackageName() + ".provider", uri.getAuthority());
    }

    @Test
    public void filterIgnoresCaseAndSpacesAndForgetsDeletedFiles() {
        openList(R.id.csv);
        // Leading and trailing spaces and upper case are ignored, so " SALES " matches Sales.csv
        // only.
        search(" SALES ");
        Host.waitFor(() -> names().equals(Collections.singletonList("Sales.csv")));
        search("zzz");
        Host.waitFor(() -> names().isEmpty());
        // "s" appears in all three names, so every row shows.
        search("s");
        Host.waitFor(() -> names().size() == 3);
        // The file is deleted while the filter is active; clearing the filter must not bring it
        // back.
        delete("summary.csv");
        search("");
        Host.waitFor(() -> names().equals(Arrays.asList("Sales.csv", "notes.csv")));
    }

    @Test
    public void renameRejectsSameNameReportsFailureAndFollowsShiftedRows() {
        openList(R.id.csv);
        rename("notes.csv", "notes.csv");
        assertEquals("The file name is the same", ShadowToast.getTextOfLatestToast());
        // The new name points into folders that do not exist, so the rename fails and notes.csv
        // stays.
        rename("notes.csv", "no/such/dir.csv");
        assertEquals("Rename failed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "notes.csv").exists());

        // After a row above is removed, the rows below are not rebound.
        String first = nameAt(0), last = nameAt(2);
        // After the first row is removed, renaming the third must still act on the file that row
        // shows. For example, if the rows read notes.csv, Sales.csv, summary.csv, the result is
        // Sales.csv, renamed.csv.
        delete(first);
        rename(last, "renamed.csv");
        List<String> expected = new ArrayList<>(Arrays.asList("Sales.csv", "notes.csv", "summary.csv"));
        expected.remove(first);
        expected.remove(last);
        expected.add("renamed.csv");
        Collections.sort(expected);
        assertEquals(expected, names());
    }

    @Test
    public void deleteOfVanishedFileFailsAndKeepsRow() {
        openList(R.id.json);
        // Removed behind the list's back, so the delete from the menu fails and the row stays.
        new File(root, "data.json").delete();
        delete("data.json");
        assertEquals("Delete failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("data.json"), names());
    }

    @Test
    public void handlerReportsMissingFile() {
        // Uses the FILE_PATH extra; the subtitle comes from the .xml extension even though the
        // file does not exist.
        Intent intent = new Intent().putExtra("FILE_PATH", new File(root, "gone.xml").getPath());
        FileHandler handler = Robolectric.buildActivity(FileHandler.class, intent).setup().get();
        assertEquals("File not found", ((TextView) handler.findViewById(R.id.textView)).getText().toString());
        assertEquals("XML Viewer", handler.getSupportActionBar().getSubtitle().toString());
    }

    private static String read(File f) {
        try {
            // Decodes with the platform default charset, which is harmless for these ASCII
            // fixtures.
            return new String(java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
