/*
 * Reads a reader configuration from an XML file and adds each reader to the local database on a
 * background thread. While it runs, a non-cancelable progress dialog is shown. onPreExecute shows
 * the dialog, doInBackground runs importData, which returns an integer code, and onPostExecute
 * passes that code to showResult. showResult closes the dialog and reports the outcome with a
 * toast, or with an alert for a parse error. Only on success does it notify the optional
 * ImportListener, so the caller can react, for example by reloading its list.
 */
package cz.obdalia.porter.blegui.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderConfiguration;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.blegui.xml.ConfigParser;
import cz.obdalia.porter.secamcctv.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Task for importing readers from an xml file by background thread.
 */
public class ImportTask extends AsyncTask {
    /**
     * Log tag used by importData for read and parse errors.
     */
    private static final String TAG = ImportTask.class.getSimpleName();

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * May be null, in which case success is reported only by the toast.
     */
    private ImportListener listener;

    public ImportTask(Activity activity, ImportListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Procedure of importing data.
     *
     * @param filePath Path from where to read the xml data.
     * @return Number of result code.
     */
    protected Integer importData(String... filePath) {
        // Result codes read by showResult: 0 success, 1 file not found, 2 read or parse error, 3
        // wrong number of paths.
        Integer result;

        // Exactly one path is accepted; any other count returns code 3 without opening anything.
        if(filePath != null && filePath.length == 1) {
            try {
                // The whole file is parsed before the database is opened, so a file that fails to
                // parse leaves the database untouched.
                ReaderConfiguration configuration = new ConfigParser().parse(new BufferedInputStream(new FileInputStream(filePath[0])));
                ReaderDatabase db = new ReaderDatabase(activity.getApplicationContext());

                // Adds every parsed reader, in the order the configuration lists them.
                for(Reader reader : configuration.getReaders()) {
                    db.addReader(reader);
                }

                // Closed only after all readers are added.
                db.close();
                result = 0;

            } catch (FileNotFoundException e) {
                result = 1;

            } catch (IOException | XmlPullParserException | ConfigParser.ConfigParseException e) {
                Log.d(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
                result = 2;
            }

        } else {
            result = 3;
        }

        return result;
    }

    /**
     * Procedure of showing the result to the user.
     *
     * @param result Result code of the import.
     */
    protected void showResult(Integer result) {
        // Removes the dialog shown in onPreExecute before the result is reported.
        if(progressDialog.isShowing()) progressDialog.cancel();

        switch(result) {
            case 0:
                Toast.makeText(activity, R.string.import_succeeded, Toast.LENGTH_SHORT).show();

                // The listener is called only for code 0, on the UI thread, after the toast.
                if(listener != null)
                    listener.onImportSucceeded();

                break;

            case 1:
                Toast.makeText(activity, R.string.import_failed_file_not_found, Toast.LENGTH_LONG).show();
                break;

            case 2:
                // Parse errors get a modal dialog instead of a toast; the button has no handler
                // and only closes it.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.dialog_error_parsing)
                        .setTitle(R.string.dialog_error_parsing_title)
                        .setPositiveButton(R.string.ok_button_label, null)
                        .create().show();
                break;

            case 3:
                Toast.makeText(activity, R.string.import_failed, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the worker thread; the cast requires the execute() arguments to arrive as a
        // String array.
        return importData((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        showResult((Integer) o);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so it stays
        // until showResult.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getResources().getString(R.string.import_readers_info_progress_banner));
        progressDialog.show();
    }

    /**
     * Listener to know when an import has succeeded.
     */
    public interface ImportListener {
        /**
         * Called on the UI thread from showResult, only after an import returned code 0.
         */
        void onImportSucceeded();
    }
}
