/*
 * Browses external storage as a list of files and folders, and zips, extracts or deletes the
 * checked entries. Once the storage write permission is held, onPermissionsGranted lists the
 * storage root and wires the three buttons; onResume repeats that setup. getDir rebuilds rowItems
 * and the adapter for one folder. List clicks descend into folders or open files in a viewer, and
 * back climbs through the "../" row. Each button starts a ZipTask, which processes the checked
 * rows in the background, shows a result dialog and relists the folder holding the first processed
 * item.
 */
package quavelio.rararchiver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import quavelio.rararchiver.quavelio.rararchiver.adapter.RowAdapter;
import quavelio.rararchiver.quavelio.rararchiver.item.RowItem;

public class MainActivity extends ListActivity {
    private TextView myPath;
    private String root;
    /**
     * rowItems is the model of the visible folder and is replaced wholesale by each getDir call.
     * ZipTask reads the checked flags of whichever list is current when it runs.
     */
    RowAdapter mRowAdapter;
    ArrayList<RowItem> rowItems;
    Button btbZip;
    Button btbunZip;
    Button btbDelete;
    ZipManager zipManager;
    /**
     * Also used as the log tag by IntentViewZip.
     */
    static String TAG = "RarArchiver";
    /**
     * Action codes for ZipTask. Any value other than ZIP_ACTION and UNZIP_ACTION is handled as
     * delete.
     */
    static final int ZIP_ACTION = 1;
    static final int UNZIP_ACTION = 2;
    static final int DELETE_ACTION = 3;
    /**
     * Shared by every ZipTask: created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    private AdRequest adRequest;
    private AdView avBanner;
    /**
     * Passed through the permission request to onPermissionsGranted.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        avBanner = findViewById(R.id.av_banner);
        adRequest = new AdRequest.Builder().build();
        avBanner.loadAd(adRequest);
        // Listing storage waits for this request, unless the permission is already held, in which
        // case the folder is listed at once.
        requestAppPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                R.string.runtime_permissions_txt
                , REQUEST_PERMISSIONS);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the setup of onPermissionsGranted, so the list is reloaded from root each time
        // the activity returns to the foreground. Any exception during this setup is swallowed.
        try {
            myPath = findViewById(R.id.path);
            root = Environment.getExternalStorageDirectory().getPath();
            getDir(root);
            zipManager = new ZipManager();

            btbZip = findViewById(R.id.zip);
            btbZip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name dialog opens only when at least one row is checked.
                    boolean needDo = false;
                    for(RowItem r: rowItems) {
                        if(r.isChecked()) {
                            needDo = true;
                            break;
                        }
                    }
                    if(needDo) {
                        showRequestName();
                    } else {
                        showToast("Please select file or folder first");
                    }
                }
            });

            btbunZip = findViewById(R.id.unzip);
            btbunZip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ZipTask(UNZIP_ACTION,"").execute();
                }
            });

            btbDelete = findViewById(R.id.delete);
            btbDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ZipTask(DELETE_ACTION,"").execute();
                }
            });
        }catch(Exception e) {

        }
    }

    /**
     * Replaces rowItems with the visible, readable entries of dirPath, sorted in File's natural
     * path order, and installs a new adapter built from them.
     */
    private void getDir(String dirPath)
    {
        rowItems = new ArrayList<RowItem>();

        myPath.setText("Location: " + dirPath);

        File f = new File(dirPath);
        File[] files = f.listFiles();
        Arrays.sort(files);
        String[] items = dirPath.split("/");
        int i = 0;
        // A "../" row pointing at the parent is prepended everywhere except root. Example:
        // /storage/emulated/0/Download splits into "", storage, emulated, 0 and Download; dropping
        // the last part and joining with "/" gives /storage/emulated/0.
        if(!dirPath.equals(root))
        {
            rowItems.add(new RowItem(0, "../", "" , TextUtils.join("/",Arrays.copyOfRange(items,0, items.length-1)), false));
            i++;
        }
        SimpleDateFormat formatForDisplayingDate = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        // Indices start after the optional parent row and advance only for entries actually added,
        // so each row's index matches its list position.
        int currentIndex = i;
        for (i = 0; i < files.length; i++)
        {
            File file = files[i];
            if(!file.isHidden() && file.canRead()){
                boolean isFile = true;
                if(file.isDirectory()) // checks if it is a File or a Directory
                    isFile = false;
                // Rows store the absolute path; navigation and every ZipTask action work from that
                // path.
                rowItems.add(new RowItem(currentIndex, file.getName(), formatForDisplayingDate.format(new Date(file.lastModified())), file.getAbsolutePath(), isFile));
                currentIndex++;
            }
        }

        mRowAdapter = new RowAdapter(this, rowItems);
        setListAdapter(mRowAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if (rowItems.isEmpty()) return; // the "No Data" row is no item
        // Positions map straight onto rowItems because the adapter is built from that list.
        File file = new File(rowItems.get(position).getPath());
        if (file.isDirectory())
        {
            if(file.canRead())
                getDir(rowItems.get(position).getPath());
            else
            {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.shield)
                        .setTitle("["+file.getName() + "] folder can't be read!")
                        .setPositiveButton("OK", null).show();
            }
        }else
        {
            try {
                // The text after the last dot is the extension used to look up a MIME type. A name
                // with no dot, such as README, splits into one part and is not opened.
                String[] fileName = file.getName().split("[.]");
                if(fileName.length >1) {
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    String mimeType = myMime.getMimeTypeFromExtension(fileName[fileName.length - 1]);
                    newIntent.setDataAndType(Uri.fromFile(file), mimeType);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newIntent);
                }else showToast("Cannot open this file");
            }catch(Exception e) {
                // Any failure to start a viewer, such as no app handling the type, ends here with
                // an error dialog.
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.shield)
                        .setTitle("Cannot open file]" )
                        .setPositiveButton("OK", null).show();

            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The first row is the parent entry only below root, so at root back finishes the
            // activity. An empty list throws and also finishes.
            if (rowItems.get(0).getName().equalsIgnoreCase("../")) {
                getDir(rowItems.get(0).getPath());
            } else {
                finish();
            }
        }catch(Exception e) {
            finish();
        }
    }

    /**
     * Children are removed first because File.delete removes a directory only when it is empty.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    void showRequestName() {
        final EditText txtName = new EditText(this);
        txtName.setHint("Zipfile");
        new AlertDialog.Builder(this)
                .setTitle("Enter the .zip file name")
                .setMessage("If you dont enter your name. The default name will be used")
                .setView(txtName)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty entry falls back to Zipfile.zip; otherwise ".zip" is appended
                        // to whatever was typed.
                        if(!txtName.getText().toString().equalsIgnoreCase("")) {
                            new ZipTask(ZIP_ACTION, txtName.getText().toString() + ".zip").execute();
                        } else new ZipTask(ZIP_ACTION,"Zipfile.zip").execute();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Runs one zip, unzip or delete pass over the checked rows off the UI thread, then reports and
     * refreshes on it.
     */
    class ZipTask extends AsyncTask<Void, Void, Void> {
        /**
         * Split path of the first checked item processed. onPostExecute relists that item's parent
         * folder.
         */
        String[] pathParts = null;
        /**
         * True once a checked row is found. Without one, no work is done, and neither a result
         * dialog nor a refresh follows.
         */
        boolean needImplement = false;
        boolean failed = false;
        int action;
        String fileName;
        public ZipTask(int _action,String _filename) {
            action = _action;
            pathParts = null;
            fileName = _filename;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            if(action == ZIP_ACTION)
                progressDialog.setMessage("Zipping ...");
            else if(action == UNZIP_ACTION)
                progressDialog.setMessage("Unzipping ...");
            else
                progressDialog.setMessage("Deleting ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for(RowItem r: rowItems) {
                if(r.isChecked()) {
                    needImplement = true;
                    break;
                }
            }

            if(!needImplement) {
                // Toasts must run on the main looper, so the message is posted there from the
                // worker thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Please select file or folder first");
                    }
                });
            }else {
                if(action == ZIP_ACTION) {
                    ZipOutputStream zip = null;
                    File archive = null;
                    try {
                        for(RowItem r: rowItems) {
                            if(r.isChecked()) {
                                // Only the first checked row opens the archive; every later
                                // checked row is written into that same stream. Example: first
                                // checked /sdcard/Docs/a.txt with name Notes.zip writes
                                // /sdcard/Docs/Notes.zip.
                                if (pathParts == null) {
                                    pathParts = r.getPath().split("/");
                                    // the archive is written next to the first selected item
                                    archive = new File(TextUtils.join("/",Arrays.copyOfRange(pathParts,0, pathParts.length-1))   +"/"+  fileName);
                                    FileOutputStream fileWriter = new FileOutputStream(archive);
                                    zip = new ZipOutputStream(fileWriter);
                                }
                                if (r.isFile()) {
                                    zipManager.addFileToZip("", r.getPath(), zip);
                                }
                                else {
                                    zipManager.addFolderToZip("", r.getPath(), zip);
                                }
                            }
                        }
                        // Closing the ZipOutputStream writes the archive's central directory;
                        // without it the file is not a readable zip.
                        zip.flush();
                        zip.close();
                    }catch(Exception e) {
                        Log.d(TAG, "Error: " + e.toString());
                        failed = true;
                        // A partly written archive is closed and removed. When zip is null, the
                        // output stream was never opened and nothing was written into it.
                        if (zip != null) {
                            try { zip.close(); } catch (IOException ignored) { }
                            archive.delete();
                        }
                    }
                } else if(action == UNZIP_ACTION) {
                        for(RowItem r: rowItems) {
                            if(r.isChecked()) {
                                String path = r.getPath();
                                // Same extension rule as IntentViewZip: the last three characters,
                                // ignoring case.
                                String extension = path.substring(path.length() - 3, path.length());
                                if(extension.equalsIgnoreCase("zip")) {
                                    ZipManager zipManager = new ZipManager();
                                    try {
                                        zipManager.extractFolder(r.getPath());
                                    } catch (IOException e) {
                                        Log.e(TAG, "Error " + e.toString());
                                        failed = true;
                                    }
                                    // Only the first handled item sets pathParts. An error on one
                                    // item sets failed, but the loop goes on with the remaining
                                    // checked rows.
                                    if(pathParts == null) pathParts = r.getPath().split("/");
                                }else if(extension.equalsIgnoreCase("rar")) {
                                    // Example: /sdcard/a/b.rar extracts into /sdcard/a/b/, created
                                    // by mkdir just before.
                                    String newPath = path.substring(0, path.length() - 4);
                                    File destination = new File(newPath);
                                    destination.mkdir();
                                    RarManager mRarManager = new RarManager();
                                    if (!mRarManager.unRar(r.getPath(), newPath + File.separator)) failed = true;
                                    if(pathParts == null) pathParts = r.getPath().split("/");
                                }else {
                                    failed = true;
                                    // For an unsupported type, both the toast and the pathParts
                                    // assignment run later, on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast("Cannot unzip the file ");
                                            if(pathParts == null) pathParts = path.split("/");
                                        }
                                    });
                                }

                            }
                        }
                }else {
                    for(RowItem r: rowItems) {
                        if(r.isChecked()) {
                            File file = new File(r.getPath());
                            if(r.isFile())
                                file.delete();
                            else deleteRecursive(file);
                            // Success is judged by whether the path still exists afterwards,
                            // because the delete results themselves are not checked.
                            if (file.exists()) failed = true;
                            if(pathParts == null) pathParts = r.getPath().split("/");
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The shared progress dialog is closed before any result dialog is shown.
            if(progressDialog.isShowing())  progressDialog.dismiss();
            if(needImplement) {
                new AlertDialog.Builder(MainActivity.this)
                        .setIcon(R.drawable.shield)
                        .setTitle(failed ? "Failed!!!" : "Done!!!]")
                        .setPositiveButton("OK", null).show();
                try {
                    // Relists the parent of the first processed item; for example, parts of
                    // /sdcard/Docs/a.txt give /sdcard/Docs. If pathParts is still null, the
                    // exception is swallowed and the old list stays.
                    getDir((TextUtils.join("/",Arrays.copyOfRange(pathParts,0, pathParts.length-1))));
                } catch(Exception e) {

                }
            }
        }
    }

    void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // bunch of permissions were requested, so lets match up the results to each one
        int result = 0;
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // result is granted. A single denial gives -1.
        for(int i :grantResults) {
            result += i;
        }
        if (grantResults.length > 0
                && result == PackageManager.PERMISSION_GRANTED) {
            onPermissionsGranted(requestCode);
        }else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //grant permission step directly..
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    }

    public void requestAppPermissions(final String[] requestedPermissions,
                                      final int stringId, final int requestCode) {
        // Starts at PERMISSION_GRANTED (0) and adds each check result, so any denied permission
        // makes the total negative.
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        boolean shouldShowRequestPermissionRationale = false;
        for (String permission : requestedPermissions) {
            permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(this, permission);
            shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale) {
                ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
            }
        } else {
            // Already granted, so the browser is set up at once with no system prompt.
            onPermissionsGranted(requestCode);
        }
    }

    /**
     * Lists the root and wires the buttons. Here the zip button opens the name dialog without
     * first checking for a selection; ZipTask then reports an empty selection with its own toast.
     */
    public void onPermissionsGranted(final int requestCode) {
        myPath = findViewById(R.id.path);
        root = Environment.getExternalStorageDirectory().getPath();

        getDir(root);
        zipManager = new ZipManager();
        btbZip = findViewById(R.id.zip);
        btbZip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRequestName();
            }
        });

        btbunZip = findViewById(R.id.unzip);
        btbunZip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ZipTask(UNZIP_ACTION,"").execute();
            }
        });

        btbDelete = findViewById(R.id.delete);
        btbDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ZipTask(DELETE_ACTION,"").execute();
            }
        });
    }
}
