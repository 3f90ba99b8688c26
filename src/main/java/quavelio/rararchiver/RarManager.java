package quavelio.rararchiver;

import android.util.Log;

import com.github.junrar.Junrar;

public class RarManager {

    // Extracts every entry of the archive into destDir, which must exist.
    public void unRar(String rarFile, String destDir) {
        try {
            Junrar.extract(rarFile, destDir);
        } catch (Exception e) {
            Log.e(MainActivity.TAG, "Error " + e.toString());
        }
    }
}
