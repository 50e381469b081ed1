/*
 * Writes the readers stored in the local database to a file on a background thread, with a
 * progress dialog shown meanwhile and a toast with the outcome afterwards. onPreExecute builds and
 * shows the dialog on the UI thread, doInBackground passes the execute() arguments to exportData,
 * and onPostExecute hands the returned integer code to showResult. showResult then closes the
 * dialog and picks the message. progressDialog is the shared state here, so showResult relies on
 * onPreExecute having run first.
 */
package cz.obdalia.porter.blegui.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cz.obdalia.porter.blegui.model.ReaderConfiguration;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.blegui.xml.ConfigWriter;
import cz.obdalia.porter.secamcctv.R;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Task for exporting readers into a file by background thread.
 */
public class ExportTask extends AsyncTask {
    /**
     * Log tag used by exportData when an IOException is caught.
     */
    private static final String TAG = ImportTask.class.getSimpleName();

    /**
     * Used to create the dialog and toasts and to reach the application context for the database.
     */
    private Activity activity;
    /**
     * Null until onPreExecute creates it; cancelled in showResult.
     */
    private ProgressDialog progressDialog;

    public ExportTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Procedure of exporting data.
     *
     * @param filePath Path of the file to write the data to.
     * @return Number of result code.
     */
    protected Integer exportData(String... filePath) {
        // Result codes read by showResult: 0 success, 1 the file could not be opened, 3 any other
        // failure or a wrong argument count.
        Integer result;

        // Exactly one path is accepted; with none or with two, code 3 is returned without touching
        // the file or the database.
        if(filePath != null && filePath.length == 1) {
            try {
                ConfigWriter writer = new ConfigWriter();
                ReaderDatabase db = new ReaderDatabase(activity.getApplicationContext());
                // FileOutputStream creates or truncates the file; if it cannot be opened, the
                // FileNotFoundException skips the write and yields code 1.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath[0]));
                // The finally closes the stream and the database even when write throws, before
                // the exception reaches the handlers below.
                try {
                    writer.write(new ReaderConfiguration(db.listReaders()), out);
                } finally {
                    out.close();
                    db.close();
                }
                result = 0;

            } catch(FileNotFoundException e) {
                // Caught before its superclass IOException so that a missing or unwritable file
                // gets its own code.
                result = 1;

            } catch(IOException e) {
                Log.d(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
                result = 3;
            }

        } else {
            result = 3;
        }

        return result;
    }

    /**
     * Procedure of showing the result to the user.
     *
     * @param result Result code of the export.
     */
    protected void showResult(Integer result) {
        // Removes the dialog shown in onPreExecute before the result is reported.
        if(progressDialog.isShowing()) progressDialog.cancel();

        // Success uses a short toast and failures a long one; any other code shows nothing.
        switch(result) {
            case 0:
                Toast.makeText(activity, R.string.export_succeeded, Toast.LENGTH_SHORT).show();
                break;

            case 1:
                Toast.makeText(activity, R.string.export_failed_file_not_found, Toast.LENGTH_LONG).show();
                break;

            case 3:
                Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the worker thread; the cast requires the execute() arguments to arrive as a
        // String array.
        return exportData((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread, so the dialog and toasts can be touched here.
        showResult((Integer) o);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is not cancelable, so it stays until showResult closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getResources().getString(R.string.import_readers_info_progress_banner));
        progressDialog.show();
    }
}
