/*
 * Robolectric tests of IntentViewZip opened by a view intent for a file. Its first dialog asks
 * whether to extract. A positive answer extracts the archive into a folder beside it, and once the
 * progress dialog is gone, the positive button of a further dialog finishes the activity. A
 * negative answer extracts nothing, and a file that is neither zip nor RAR gets a toast.
 */
package quavelio.rararchiver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentViewZipTest {
    /**
     * Each test gets a fresh root for its archives and extracted folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private IntentViewZip activity;

    /**
     * Resolution goes through the intent filters with the type MimeTypeMap gives for each
     * extension, so the files need not exist.
     */
    @Test
    public void viewIntentsForZipAndRarResolveToIntentViewZip() {
        for (String name : new String[] {"a.zip", "a.rar"}) {
            assertEquals(IntentViewZip.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(view(new File(folder.getRoot(), name)), 0).activityInfo.name);
        }
    }

    @Test
    public void doneExtractsZipThenOkFinishes() throws IOException {
        File zip = folder.newFile("one.zip");
        Fixtures.zip(zip, "x/y.txt", "from zip");
        // The folder is named after the archive less its extension, so "x/y.txt" in one.zip ends
        // up at one/x/y.txt.
        extractsOnDone(zip, "one/x/y.txt", "from zip");
    }

    @Test
    public void doneExtractsRarThenOkFinishes() throws IOException {
        File rar = folder.newFile("two.rar");
        Fixtures.rar(rar, "z.txt", "from rar");
        extractsOnDone(rar, "two/z.txt", "from rar");
    }

    @Test
    public void cancelExtractsNothingAndOtherFileToasts() throws IOException {
        File zip = folder.newFile("one.zip");
        Fixtures.zip(zip, "y.txt", "from zip");
        start(zip);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(folder.getRoot(), "one").exists());

        start(folder.newFile("notes.txt"));
        click(DialogInterface.BUTTON_POSITIVE);
        // The expected text ends in a space and must match exactly.
        assertEquals("Cannot unzip the file ", ShadowToast.getTextOfLatestToast());
    }

    private void extractsOnDone(File archive, String path, String text) throws IOException {
        start(archive);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text, new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()),
                StandardCharsets.UTF_8));
        // The latest dialog is now the one shown after extraction, not the question.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private void start(File file) {
        activity = Robolectric.buildActivity(IntentViewZip.class, view(file)).setup().get();
        assertEquals("Do you want to extract this file", shadowOf(dialog()).getTitle().toString());
    }

    /**
     * For "notes.txt" the extension is "txt", and the intent carries the type mapped from it.
     */
    private static Intent view(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
    }

    // Clicks a button of the latest dialog, then waits for any extraction it starts to end.
    private void click(int button) {
        dialog().getButton(button).performClick();
        // The supplier reads the field anew on each poll, since the activity may set
        // progressDialog only after the click.
        Fixtures.waitForTask(() -> activity.progressDialog);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
