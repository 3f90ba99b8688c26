/*
 * Extracts an archive that another app asked this one to open. A confirmation dialog comes first.
 * On confirmation, the file path from the launching intent's data URI is handed to a background
 * ZipTask. The task shows a non-cancelable progress dialog, extracts .zip files with ZipManager
 * and .rar files with RarManager, and records any problem in a failure flag. When it ends, a
 * result dialog reports success or failure, and its OK button finishes the activity.
 */
package quavelio.rararchiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

//Case open .zip file by another apps, after that user can extract the resources.

public class IntentViewZip extends Activity{
    /**
     * Created in ZipTask.onPreExecute and dismissed in onPostExecute, so it lives on the activity
     * rather than on the task.
     */
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new AlertDialog.Builder(this)
                .setTitle("Do you want to extract this file")
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = getIntent();
                        // The path is read only once the user confirms, and it is taken from the
                        // intent that started the activity.
                        String sCapturedUrl = intent.getData().getPath();
                        new ZipTask(sCapturedUrl).execute();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel just closes the dialog; the activity stays open and nothing is
                    // extracted.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

        super.onCreate(savedInstanceState);
    }

    void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    class ZipTask extends AsyncTask<Void, Void, Void> {
        String fileName;
        /**
         * Set by an extraction error or an unsupported extension; onPostExecute reads it to choose
         * the result title.
         */
        boolean failed = false;

        public ZipTask(String _filename) {
            fileName = _filename;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(IntentViewZip.this);

            progressDialog.setMessage("Unzipping ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String path = this.fileName;
            // The type comes from the last three characters, compared ignoring case, so backup.ZIP
            // counts as zip. Any other ending falls through to the failure branch.
            String extension = path.substring(path.length() - 3, path.length());
            if(extension.equalsIgnoreCase("zip")) {
                ZipManager zipManager = new ZipManager();
                try {
                    zipManager.extractFolder(path);
                } catch (IOException e) {
                    Log.e(MainActivity.TAG, "Error " + e.toString());
                    failed = true;
                }
            }else if(extension.equalsIgnoreCase("rar")) {
                // Dropping the four characters of ".rar" gives the target folder. For example,
                // /sdcard/data.rar extracts into /sdcard/data/, which mkdir creates first.
                String newPath = path.substring(0, path.length() - 4);
                File destination = new File(newPath);
                destination.mkdir();
                RarManager mRarManager = new RarManager();
                // unRar reports failure through its boolean result rather than by throwing.
                if (!mRarManager.unRar(path, newPath + File.separator)) failed = true;
            }else {
                failed = true;
                // Toasts must be shown on the UI thread, so the message is posted there from the
                // background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Cannot unzip the file ");
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The progress dialog is closed before the result dialog appears. OK on the result
            // dialog then finishes this activity.
            if(progressDialog.isShowing())  progressDialog.dismiss();
            new AlertDialog.Builder(IntentViewZip.this)
                    .setIcon(R.drawable.shield)
                    .setTitle(failed ? "Failed!!!" : "Done!!!]")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
    }
}
