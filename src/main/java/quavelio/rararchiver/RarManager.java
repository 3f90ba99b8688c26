package quavelio.rararchiver;

import android.util.Log;

import com.github.junrar.Junrar;

public class RarManager {

    // Extracts every entry of the archive into destDir, which must exist; false when it fails.
    public boolean unRar(String rarFile, String destDir) {
        try {
            // Catches Exception, so runtime errors from the library also end as false rather than
            // propagating.
            Junrar.extract(rarFile, destDir);
            return true;
        } catch (Exception e) {
            Log.e(MainActivity.TAG, "Error " + e.toString());
            return false;
        }
    }
}
