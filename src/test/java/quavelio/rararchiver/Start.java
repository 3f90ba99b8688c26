package quavelio.rararchiver;

import android.Manifest;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

// The README's start: MainActivity under Robolectric, with the folder given as -Dstorage for the
// phone's storage; prints what the screen shows. Not a test: surefire runs it only when named.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Fails with NullPointerException when -Dstorage is missing. A relative path is taken from
        // the working directory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        // Granted before setup, so the activity lists the folder at once instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println(((TextView) activity.findViewById(R.id.path)).getText());
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView gives each row its own view.
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.row_text)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.date)).getText());
        }
    }
}
