/*
 * Robolectric tests of MainActivity as a file browser over a temporary folder set as external
 * storage. Each test starts the activity and drives it through list taps, row checkboxes and the
 * zip, unzip and delete buttons. It then checks the listing, dialogs, toasts and the files left on
 * disk. Button work runs in the background, so helpers wait until the activity's progress dialog
 * is dismissed before looking at results. Tests that make a folder unreadable restore it so the
 * temporary folder can be removed.
 */
package quavelio.rararchiver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granted before start, and passed back with request code 1 as the permission result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private File root;
    private MainActivity activity;

    /**
     * ".hidden" checks that dot names stay out of the listing. The storage directory is set before
     * start, because the listing is read when the activity is set up.
     */
    @Before
    public void setUp() throws IOException {
        root = storage.getRoot();
        write("a.txt", "a");
        write("docs/inner.txt", "inner");
        write("docs/sub/b.txt", "b");
        write(".hidden", "h");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    }

    @Test
    public void startShowsStorageRootWithVisibleEntriesSorted() {
        start(true);
        assertEquals("Location: " + root.getPath(), text(activity.findViewById(R.id.path)));
        // The list is ordered by name, a.txt before docs, with .hidden left out.
        assertEquals(Arrays.asList("a.txt", "docs"), names());
        // The row date is the file's last-modified time as dd/MM/yyyy, computed the same way here
        // so the test holds on any day.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                .format(new Date(new File(root, "a.txt").lastModified()));
        assertEquals(today, text(row(0).findViewById(R.id.date)));
    }

    @Test
    public void emptyFolderShowsNoDataRowThatATapIgnores() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(storage.newFolder("empty").toPath());
        start(true);
        // An empty folder shows one "No Data" row, and tapping it leaves the activity running.
        assertEquals(Arrays.asList("No Data"), names());
        tap(0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantedPermissionSetsUpListingAndButtons() throws IOException {
        start(false);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Written after start but before the result, so it appears only if the grant makes the
        // activity read the folder again.
        write("new.txt", "n");
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("a.txt", "docs", "new.txt"), names());
        activity.findViewById(R.id.zip).performClick();
        assertEquals("Enter the .zip file name", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void deniedPermissionOpensAppDetailsSettings() {
        start(false);
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent targets this app's details page through a "package:" URI.
        assertEquals(Uri.parse("package:quavelio.rararchiver"), intent.getData());
    }

    @Test
    public void browseIntoFolderAndUpByParentRowAndBack() {
        start(true);
        tap(1);
        assertEquals("Location: " + root.getPath() + "/docs", text(activity.findViewById(R.id.path)));
        // Inside a subfolder, row 0 is "../", which goes up, and the folder's own entries follow
        // it.
        assertEquals(Arrays.asList("../", "inner.txt", "sub"), names());
        tap(0);
        assertEquals(Arrays.asList("a.txt", "docs"), names());
        tap(1);
        // Back inside a subfolder goes up one level, and at the storage root it finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(Arrays.asList("a.txt", "docs"), names());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableFolderShowsDialog() {
        start(true);
        // Removes read permission for everyone, so the tap must show the dialog and keep the old
        // listing.
        assertTrue(new File(root, "docs").setReadable(false, false));
        tap(1);
        assertEquals("[docs] folder can't be read!", shadowOf(dialog()).getTitle().toString());
        assertEquals(Arrays.asList("a.txt", "docs"), names());
        // Restored so TemporaryFolder can delete the folder.
        new File(root, "docs").setReadable(true, false);
    }

    @Test
    public void tapOnFileViewsItWithItsMimeTypeOrToastsWithoutExtension() throws IOException {
        write("README", "r");
        start(true);
        // "README" sorts before "a.txt" because uppercase letters come first, so README is row 0
        // and a.txt is row 1.
        tap(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(root, "a.txt")), intent.getData());
        assertEquals("text/plain", intent.getType());
        tap(0);
        // A name with no extension gets a toast instead of starting an activity.
        assertEquals("Cannot open this file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileThatNoAppOpensShowsFileIconAlsoInRecycledFolderRow() {
        start(true);
        // Row 1 is docs. Passing its view as the view to reuse for row 0 checks that the adapter
        // resets the icon to the file one.
        View recycled = row(1);
        assertEquals(R.drawable.folder, icon(recycled));
        View fileRow = activity.getListView().getAdapter().getView(0, recycled, activity.getListView());
        assertEquals(R.drawable.file, icon(fileRow));
    }

    @Test
    public void checkboxTicksItsRowsItemAlsoInsideFolder() {
        start(true);
        tap(1);
        // The "../" row hides its checkbox.
        assertEquals(View.GONE, row(0).findViewById(R.id.selected).getVisibility());
        tick(1);
        // rowItems indices match list positions, "../" included, so tick(1) lands on inner.txt and
        // not on sub.
        assertEquals("inner.txt", activity.rowItems.get(1).getName());
        assertTrue(activity.rowItems.get(1).isChecked());
        assertFalse(activity.rowItems.get(2).isChecked());
    }

    @Test
    public void zipWritesNamedArchiveOfTickedFileAndFolderBesideThem() throws IOException {
        start(true);
        tick(0);
        tick(1);
        zip("pack");
        // The success title, with its trailing bracket, must match exactly.
        assertEquals("Done!!!]", shadowOf(dialog()).getTitle().toString());
        try (ZipFile zip = new ZipFile(new File(root, "pack.zip"))) {
            Set<String> entries = new TreeSet<>();
            zip.stream().forEach(e -> entries.add(e.getName()));
            // Folders get no entries of their own. The archive holds file paths under the ticked
            // folder's name and is written beside the ticked items.
            assertEquals(new TreeSet<>(Arrays.asList("a.txt", "docs/inner.txt", "docs/sub/b.txt")), entries);
            assertEquals("b", new String(zip.getInputStream(zip.getEntry("docs/sub/b.txt")).readAllBytes(),
                    StandardCharsets.UTF_8));
        }
        // The listing is read again after the task, so pack.zip shows.
        assertEquals(Arrays.asList("a.txt", "docs", "pack.zip"), names());
    }

    @Test
    public void zipWithEmptyNameWritesZipfileAndWithNothingTickedToasts() {
        start(true);
        activity.findViewById(R.id.zip).performClick();
        // With nothing ticked, the zip button shows a toast.
        assertEquals("Please select file or folder first", ShadowToast.getTextOfLatestToast());
        tick(0);
        zip("");
        // An empty name falls back to "Zipfile.zip".
        assertTrue(new File(root, "Zipfile.zip").isFile());
    }

    @Test
    public void zipOfFolderHoldingUnreadableFileSaysFailed() throws IOException {
        write("docs/secret.txt", "s");
        // Opening this file fails during the walk of docs, which ends the task with the failure
        // title.
        assertTrue(new File(root, "docs/secret.txt").setReadable(false, false));
        start(true);
        tick(1);
        zip("pack");
        assertEquals("Failed!!!", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void unzipExtractsTickedZipAndRarBesideThem() throws IOException {
        Fixtures.zip(new File(root, "one.zip"), "x/y.txt", "from zip");
        Fixtures.rar(new File(root, "two.rar"), "z.txt", "from rar");
        start(true);
        // The sorted listing puts the archives at rows 2 and 3.
        assertEquals(Arrays.asList("a.txt", "docs", "one.zip", "two.rar"), names());
        tick(2);
        tick(3);
        run(R.id.unzip);
        assertEquals("from zip", read("one/x/y.txt"));
        assertEquals("from rar", read("two/z.txt"));
    }

    @Test
    public void unzipOfCorruptRarOrZipSaysFailed() throws IOException {
        write("c.rar", "plain text that is not a rar archive");
        write("d.zip", "plain text that is not a zip archive");
        start(true);
        // The starting order is a.txt, c.rar, d.zip, docs, since "." sorts before "o", so row 1 is
        // c.rar.
        tick(1);
        run(R.id.unzip);
        assertEquals("Failed!!!", shadowOf(dialog()).getTitle().toString());
        // d.zip is now at row 3, one place later than at start, so the failed RAR run added an
        // entry ahead of it, and tick(3) still picks the zip.
        assertEquals("d.zip", activity.rowItems.get(3).getName());
        tick(3);
        run(R.id.unzip);
        assertEquals("Failed!!!", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void unzipToastsForOtherFileOrNothingTicked() {
        start(true);
        run(R.id.unzip);
        assertEquals("Please select file or folder first", ShadowToast.getTextOfLatestToast());
        tick(0);
        run(R.id.unzip);
        // A ticked file that is neither .zip nor .rar gets a toast whose message ends in a space.
        assertEquals("Cannot unzip the file ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTickedFileAndFolderWithContent() throws IOException {
        write("z.txt", "z");
        start(true);
        tick(0);
        tick(1);
        run(R.id.delete);
        assertFalse(new File(root, "a.txt").exists());
        assertFalse(new File(root, "docs").exists());
        // Both ticked items go, the folder with its content, and the listing is read again.
        assertEquals(Arrays.asList("z.txt"), names());
        // Kept to pass as the reused view, so the test checks that the "No Data" row clears the
        // date and hides the checkbox left from the z.txt row.
        View recycled = row(0);
        tick(0);
        run(R.id.delete);
        View noData = activity.getListView().getAdapter().getView(0, recycled, activity.getListView());
        assertEquals("No Data", text(noData.findViewById(R.id.row_text)));
        assertEquals("", text(noData.findViewById(R.id.date)));
        assertEquals(View.GONE, noData.findViewById(R.id.selected).getVisibility());
    }

    @Test
    public void deleteOfFolderHoldingUnreadableFolderSaysFailedAndKeepsIt() {
        assertTrue(new File(root, "docs/sub").setReadable(false, false));
        start(true);
        tick(0);
        tick(1);
        run(R.id.delete);
        assertEquals("Failed!!!", shadowOf(dialog()).getTitle().toString());
        // a.txt is gone but docs stays, since its unreadable subfolder stops the delete.
        assertEquals(Arrays.asList("docs"), names());
        // Restored so TemporaryFolder can delete it.
        new File(root, "docs/sub").setReadable(true, false);
    }

    private void start(boolean granted) {
        if (granted) {
            // The grant comes before setupActivity, which creates, starts and resumes the
            // activity, so the permission check at start finds it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private View row(int position) {
        ListView list = activity.getListView();
        // A null view to reuse makes the adapter inflate a fresh row on each call, unattached to
        // the list.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++) {
            names.add(text(row(i).findViewById(R.id.row_text)));
        }
        return names;
    }

    private void tap(int position) {
        // Taps by position with no view, and the position doubles as the id.
        activity.getListView().performItemClick(null, position, position);
    }

    /**
     * The click reaches the item through the row's own checkbox, as the rowItems checks show.
     */
    private void tick(int position) {
        ((CheckBox) row(position).findViewById(R.id.selected)).performClick();
    }

    /**
     * The name dialog's view is its EditText, and its positive button starts the zip task.
     */
    private void zip(String name) {
        activity.findViewById(R.id.zip).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask();
    }

    private void run(int button) {
        activity.findViewById(button).performClick();
        waitForTask();
    }

    private void waitForTask() {
        Fixtures.waitForTask(() -> activity.progressDialog);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource the image was made from, such as
        // R.drawable.folder.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private void write(String path, String text) throws IOException {
        File file = new File(root, path);
        // Makes the parent folders so that paths like "docs/sub/b.txt" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }
}
