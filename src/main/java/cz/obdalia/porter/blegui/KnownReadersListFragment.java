/*
 * Lists known readers from a ReaderDatabase and lets the user edit, delete, add, import and export
 * them. Tapping a row opens KnownReaderEditActivity with that reader's MAC address. The add button
 * starts a scan activity, and the address chosen there comes back through onActivityResult and
 * opens the same editor. Import and export are menu items; each first checks a storage permission,
 * asks for it if missing, and is run again from onRequestPermissionsResult once it is granted. It
 * then hands a file path to a background task on the serial executor. The list is rebuilt from the
 * store in onResume(), after a confirmed delete and after a successful import.
 */
package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lamerman.FileDialog;

import cz.obdalia.porter.blegui.backup.ExportTask;
import cz.obdalia.porter.blegui.backup.ImportTask;
import cz.obdalia.porter.blegui.adapter.FooterAdapter;
import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.secamcctv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Request codes used here are 1 for the import file picker, 2 for the reader scan, 3 for read
 * permission and 4 for write permission. onActivityResult and onRequestPermissionsResult dispatch
 * on these numbers, so they must stay distinct.
 */
public class KnownReadersListFragment extends Fragment {

    private static final String TAG = KnownReadersListFragment.class.getSimpleName();

    private FloatingActionButton addButton;
    private ListView knownReadersList;
    private ReaderDatabase knownReaderStore;
    private KnownReadersAdapter adapter;

    /**
     * Shared by the delete button of every row. The reader is found from the button's list
     * position at click time, so reused row views delete the reader they currently show.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isDetached()) {
                int pos = knownReadersList.getPositionForView(v);
                // Fixed here and captured by the confirm callback, so a later adapter swap does
                // not change which reader gets deleted.
                final Reader reader = adapter.getItem(pos);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.deleteKnownReaderQueryTitle);
                alertBuilder.setMessage(R.string.deleteKnownReaderQuery);
                alertBuilder.setPositiveButton(R.string.deleteQueryOkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        knownReaderStore.deleteReader(reader);
                        // The old adapter still holds the deleted reader, so a new one is built
                        // from a fresh listing.
                        setupAdapter(getActivity());
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancelButtonText, null);
                alertBuilder.show();
            }
        }
    };

    /**
     * The chosen reader comes back in onActivityResult(int, int, Intent) under code 2, with its address in
     * RESULT_READER_ADDRESS.
     */
    private void startReaderScan() {
        if (!isDetached()) {
            Intent intent = new Intent(getActivity(), ReadersScanAndChooseActivity.class);
            startActivityForResult(intent, 2);
        }
    }
    /**
     * Opens a file picker for an .xml backup, starting in the public Downloads folder. The picked
     * path comes back under code 1.
     */
    private void importFromFile()
    {
        if (!isDetached()) {
            // Without read permission, this asks under code 3 and returns. If the permission is
            // granted, onRequestPermissionsResult(int, String[], int[]) calls this method again.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The returned flag, which says whether an explanation dialog was shown, is not
                // used. Either way the grant or denial arrives later under code 3.
                DeviceUtils.requestPermission(
                        getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        R.string.permissionRequestExplanationImportFromFile, 3);
                return;
            }

            Intent intent = new Intent(getActivity().getApplicationContext(), FileDialog.class);

            // This is the same public Downloads folder that exportToFile writes to, so a fresh
            // export is found right away.
            File initialDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);

            Log.d(TAG, "File dialog start path: " + initialDir.getAbsolutePath());

            // These extras configure the FileDialog picker: the start folder, no folder selection
            // and an xml format filter. SELECTION_MODE is passed as 1.
            intent.putExtra("START_PATH", initialDir.getAbsolutePath());
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("FORMAT_FILTER", new String[]{"xml"});
            intent.putExtra("SELECTION_MODE", 1);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Writes a backup of all listed readers to the Downloads folder under a name stamped with the
     * current time.
     */
    private void exportToFile()
    {
        if (!isDetached()) {
            // Missing write permission is handled as in importFromFile: it is requested under code
            // 4, and this method runs again once the permission is granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                DeviceUtils.requestPermission(
                        getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.permissionRequestExplanationExportToFile, 4);
                return;
            }

            File backupDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // The pattern gives a 12-digit stamp of year, month, day, hour and minute in the
            // default time zone. Two exports within the same minute therefore get the same file
            // name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            String date = sdf.format(new Date());

            // The full path is the Downloads folder, then "imaporter", the stamp and ".xml".
            String path = backupDir.getAbsolutePath() +
                    File.separator + "imaporter" + date + ".xml";

            ExportTask exportTask = new ExportTask(getActivity());
            // SERIAL_EXECUTOR runs queued tasks one at a time, so this export waits for any import
            // or export already queued.
            exportTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{path});
        }
    }

    public static KnownReadersListFragment newInstance() {
        return new KnownReadersListFragment();
    }

    /**
     * Replaces the adapter with one built from a new listing. knownReaderStore must be set, so
     * this only works between onAttach and onDestroy.
     */
    private void setupAdapter(Context context) {
        adapter = new KnownReadersAdapter(context, knownReaderStore.listReaders());
        knownReadersList.setAdapter(adapter);
    }

    /**
     * The reader's address goes to the editor under paramMacAddress. This is used both for a
     * tapped existing reader and for a newly scanned one.
     */
    private void openKnownReaderEditor(String macAddr) {
        if (!isDetached()) {
            Intent editIntent = new Intent(getActivity(), KnownReaderEditActivity.class);
            editIntent.putExtra("paramMacAddress", macAddr);
            startActivity(editIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_known_readers_list, container, false);
        addButton = (FloatingActionButton) v.findViewById(R.id.fab);
        knownReadersList = (ListView) v.findViewById(R.id.knownReadersList);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive while the fragment is detached are dropped.
        if (!isDetached()) {
            // Captured for the import callback, which runs after this method has returned.
            final Activity activity = getActivity();
            switch (requestCode) {
                // Import known readers
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        // On success the list is rebuilt from the store so that the imported
                        // readers show up.
                        ImportTask importTask = new ImportTask(getActivity(), new ImportTask.ImportListener() {
                            @Override
                            public void onImportSucceeded() {
                                setupAdapter(activity);
                            }
                        });
                        importTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                new String[]{data.getStringExtra("RESULT_PATH")});
                    }
                    break;
                // Add new known reader
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        // The address picked on the scan screen opens the editor, and onResume()
                        // reloads the list when the user comes back.
                        String readerAddress = data.getStringExtra("RESULT_READER_ADDRESS");
                        openKnownReaderEditor(readerAddress);
                    }
                    break;
                default:
            }
            Log.d(TAG, "onActivityResult");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 3 and 4 match the requests made in importFromFile and exportToFile. On a grant the
        // same method runs again and now passes its permission check; a denial or an empty result
        // does nothing.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importFromFile();
                }
            }
            break;
            case 4: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportToFile();
                }
            }
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        knownReaderStore = new ReaderDatabase(activity.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the import and export items to the host activity's menu.
        inflater.inflate(R.menu.known_readers_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item counts as handled unless it is unknown here or isDetached() returns true. In those cases
        // the decision goes to the super call.
        boolean consumed = true;
        if (!isDetached()) {
            switch (item.getItemId()) {
                case R.id.menu_import_known_readers:
                    importFromFile();
                    break;
                case R.id.menu_export_known_readers:
                    exportToFile();
                    break;
                default:
                    consumed = super.onOptionsItemSelected(item);
                    break;
            }
        }
        else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        knownReadersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to getItemCount() lies past the last reader, on the footer row,
                // so a tap there opens nothing. A null adapter means no rows have been loaded yet.
                if (adapter != null && position != adapter.getItemCount()) {
                    Reader reader = adapter.getItem(position);
                    openKnownReaderEditor(reader.getMacAddress());
                }
            }
        });

        // Handler for add reader button
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startReaderScan(); }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // Rebuilding on every resume picks up changes made in the editor, scan or import
            // screens.
            setupAdapter(activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check keeps the store from being closed twice. After this, setupAdapter can no
        // longer run.
        if (knownReaderStore != null) {
            knownReaderStore.close();
            knownReaderStore = null;
        }
    }

    /**
     * Row adapter that shows each reader's name and whether auto-open is on for it.
     */
    private class KnownReadersAdapter extends FooterAdapter<Reader> {

        public KnownReadersAdapter(Context context, List<Reader> objects) {
            super(context, objects, R.layout.listfooter_blank);
        }

        @Override
        public View getItemView(int pos, View convertView, ViewGroup parent) {
            KnownReaderViewHolder holder;
            Reader reader = getItem(pos);

            // Resources for the auto-open labels and colours are looked up through the fragment's
            // context.
            Resources res = KnownReadersListFragment.this.getContext().getResources();

            // A view with no tag carries no holder, so a fresh row is inflated instead of casting
            // a missing tag.
            if (convertView == null || convertView.getTag() == null) {
                holder = new KnownReaderViewHolder();

                convertView = LayoutInflater.from(KnownReadersListFragment.this.getContext())
                        .inflate(R.layout.listitem_known_reader, parent, false);

                holder.name = (TextView) convertView.findViewById(R.id.knownReaderName);
                holder.autoOpen = (TextView) convertView.findViewById(R.id.knownReaderAutoOpen);

                ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.knownReaderDeleteButton);
                // Every row gets the same shared listener, and which reader it deletes is worked
                // out when it is clicked.
                deleteButton.setOnClickListener(deleteClickListener);

                convertView.setTag(holder);
            }

            holder = (KnownReaderViewHolder) convertView.getTag();
            holder.name.setText(reader.getName());
            // Both branches set text and colour, so a reused row never keeps the colour of the
            // other state. Enabled shows green and disabled shows red.
            if (reader.isAutoOpenEnabled()) {
                holder.autoOpen.setText(res.getString(R.string.readersListAutoOpenEnabled));
                holder.autoOpen.setTextColor(res.getColor(R.color.green));
            }
            else {
                holder.autoOpen.setText(res.getString(R.string.readersListAutoOpenDisabled));
                holder.autoOpen.setTextColor(res.getColor(R.color.red));
            }

            return convertView;
        }

        private class KnownReaderViewHolder {
            TextView name;
            TextView autoOpen;
        }
    }
}
