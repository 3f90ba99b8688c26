/*
 * Writes and reads zip archives with java.util.zip. addFolderToZip walks a folder depth first and
 * passes each child's entry path down, so addFileToZip names entries like "docs/sub/b.txt", while
 * extractFolder recreates those paths under a new folder. The caller owns the ZipOutputStream and
 * must open it before the add calls and close it after them.
 */
package quavelio.rararchiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    // Extracts the archive into a folder beside it, named after it less ".zip".
    public void extractFolder(String zipFile) throws IOException {
        // Drops the last four characters, so "one.zip" gives the folder "one" beside the archive.
        File destination = new File(zipFile.substring(0, zipFile.length() - 4));
        destination.mkdir();
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File out = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An archive may hold "x/y.txt" with no entry for "x/", so each file's folders are
                // made here.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
        }
    }

    // Puts the file in the archive under path, or under its own name when path is empty.
    public void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws IOException {
        File file = new File(srcFile);
        zip.putNextEntry(new ZipEntry(entryName(path, file)));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zip);
        }
        zip.closeEntry();
    }

    // Puts the folder and all it holds in the archive under path, named after the folder.
    public void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws IOException {
        File folder = new File(srcFolder);
        String folderPath = entryName(path, folder);
        // Only files get entries, so a folder itself, and thus an empty folder, leaves nothing in
        // the archive.
        for (File child : folder.listFiles()) {
            if (child.isDirectory()) {
                addFolderToZip(folderPath, child.getPath(), zip);
            } else {
                addFileToZip(folderPath, child.getPath(), zip);
            }
        }
    }

    private static String entryName(String path, File file) {
        return path.isEmpty() ? file.getName() : path + "/" + file.getName();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // With an 8192-byte buffer, read returns at least one byte until the end, where it returns
        // -1, so the loop stops only there.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }
}
