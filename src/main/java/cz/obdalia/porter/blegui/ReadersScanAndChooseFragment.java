package cz.obdalia.porter.blegui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cz.obdalia.porter.blegui.adapter.FoundReaderAdapter;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.blegui.model.ScannedDevice;
import cz.obdalia.porter.blegui.scanner.BleUtils;
import cz.obdalia.porter.blegui.scanner.ReaderListScanner;
import cz.obdalia.porter.blegui.scanner.ScannerException;
import cz.obdalia.porter.secamcctv.R;

/**
 * Scans for readers and reports the tapped one to the hosting activity. The host must implement
 * OnReaderSelectedListener, or attaching throws ClassCastException.
 */
public class ReadersScanAndChooseFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface OnReaderSelectedListener {

        void onReaderSelected(String readerAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_readers_scan, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.devicesSwipeContainer);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.primary, R.color.primaryDarker);

        readersList = (ListView) v.findViewById(R.id.devicesList);

        scanFab = (FloatingActionButton) v.findViewById(R.id.fab);

        return v;
    }

    /**
     * Handles result of the Bluetooth enabling request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_BLUETOOTH_ENABLE:

                // If Bluetooth activation was rejected, don't scan on the next resume.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // The enable dialog pauses and resumes the fragment. Without this, a refusal
                    // would be followed by another scan and a new prompt on resume.
                    scanOnResume = false;
                }
                break;
        }
    }

    /**
     * Checks if runtime permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, scan and start service
                    startScan();

                    if (!isDetached()) {
                        getActivity().startService(new Intent(getActivity(), BleProximityService.class));
                    }

                } else {

                    // As with the Bluetooth dialog, the permission prompt causes a resume. This
                    // skips the scan on that resume so a denial is not asked again at once.
                    scanOnResume = false;
                }

                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);

        // if bluetooth adapter is not initialized
        if (bluetoothAdapter == null) {

            // get reference to bluetooth adapter
            bluetoothAdapter = BleUtils.getBluetoothAdapter(activity);

            // no bluetooth hardware
            if (bluetoothAdapter == null) {
                // display failure
                Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            } else {
                // initialize database
                readerStore = new ReaderDatabase(activity.getApplicationContext());

                // get shared preferences
                preferences = activity.getSharedPreferences("PORTER_PREFS", Context.MODE_PRIVATE);
                // Only changes in the "PORTER_PREFS" file reach onSharedPreferenceChanged. Values
                // stored in the default preferences are not observed.
                preferences.registerOnSharedPreferenceChangeListener(this);
                boolean continuousScans = preferences.getBoolean("pref_force_scan_enabled", false);

                // create reader scanner
                try {

                    // reportOnStop is read only here. setReportOnStop must run before
                    // attaching to affect the scanner.
                    scanner = new ReaderListScanner(activity.getApplicationContext(), bluetoothAdapter, scanCallback, reportOnStop, continuousScans);

                } catch (ScannerException e) {

                    Log.w("ReadersScanFragment", "Disabling scan feature, BleReadersScanner creating failed: "
                            + e.getMessage());

                    // Nulling the adapter makes startScan a no-op, so a failed scanner is never
                    // used.
                    bluetoothAdapter = null;
                }
            }
        }
    }

    protected void selectReader(ScannedDevice device) {
        listener.onReaderSelected(device.getAddress());
    }

    /**
     * Stops scanning if in progress.
     */
    protected final void stopScan() {

        // stop scan only if already scanning
        if (scanning) {

            // Reached only while scanning, which startScan sets only after the scanner exists.
            scanner.stopSession();

            scanning = false;
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns current Bluetooth adapter.
     *
     * @return bluetooth adapter, null if scanning isn't available.
     */
    protected BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Sets, if fragment should continue to scan after resuming.
     *
     * @param scanOnResume scan-on-resume flag.
     */
    protected void setScanOnResume(boolean scanOnResume) {
        this.scanOnResume = scanOnResume;
    }

    /**
     * Called when the list of scanned readers is updated.
     *
     * @param knownReaders scanned readers list.
     */
    protected void onReadersScanned(ScannedDevice[] knownReaders) {
        // NOTE: Method intended to be extended in children classes.
    }

    /**
     * Starts to scan Porter devices.
     *
     * @return true if scan was started.
     */
    protected final boolean startScan() {
        boolean result = false;

        // if BLE isn't supported, then do nothing
        if (!isDetached() && !scanning && bluetoothAdapter != null) {

            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // if Bluetooth isn't activated
                if (!bluetoothAdapter.isEnabled()) {

                    // create ask for activation intent
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    // launch activity
                    startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ENABLE);

                } else {

                    // scan for devices
                    scanning = true;

                    // show refreshing indicator unless scanning already stopped
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scanning) {
                                refreshLayout.setRefreshing(true);
                            }
                        }
                    });
                    result = true;

                    // scan the devices
                    readersAdapter.clear();
                    // scanDuration is read on every start, so setScanDuration takes effect at the
                    // next scan.
                    scanner.startSession(scanDuration);
                }

            } else {

                // request runtime permission for coarse location access
                DeviceUtils.requestPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permissionRequestExplanationBleScan,
                        PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
        return result;
    }


    /**
     * Set actual scan time.
     *
     * @param scanDuration scan time value.
     */
    protected void setScanDuration(int scanDuration) {
        this.scanDuration = scanDuration;
    }

    /**
     * Attaches listener to activity hosting the fragment.
     *
     * @param activity activity hosting the fragment.
     */
    protected void attachListener(Activity activity) {

        try {
            listener = (OnReaderSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReaderSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture shows the spinner itself, so it is hidden again when no scan
                // began.
                if (!startScan()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        readersAdapter = new FoundReaderAdapter(getActivity());
        readersList.setAdapter(readersAdapter);
        readersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectReader(readersAdapter.getReader(position));
            }
        });

        scanFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    protected void setReportOnStop(boolean reportOnStop) {
        this.reportOnStop = reportOnStop;
    }

    /**
     * Updates the scanner's continuous scans when the force scan setting changes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps the running scanner in step with the preference it was created with in the attach
        // step.
        if ("pref_force_scan_enabled".equals(key)) {
            if (scanner != null) {
                scanner.setContinuousScans(sharedPreferences.getBoolean("pref_force_scan_enabled", false));
            }
        }
    }

    /**
     * Starts scanning on resuming, unless explicitly disabled using 'setScanOnResume'.
     */
    @Override
    public void onResume() {
        super.onResume();

        // scanOnResume suppresses a single resume only. It is reset to true afterwards.
        if (scanOnResume) {
            // start scanning
            startScan();
        } else {
            // default setting for scanOnResume is true
            scanOnResume = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any running scan whenever this callback runs.
        stopScan();
    }

    /**
     * Clean fragment completely.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Opened only when Bluetooth was found, hence the null check.
        if (readerStore != null) {
            readerStore.close();
        }

        if (preferences != null) {
            // Unregistered here because registration holds this fragment as a listener.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            preferences = null;
        }
    }

    /**
     * Report-on-stop flag passed to the scanner.
     */
    private boolean reportOnStop = false;

    /**
     * Flag showing that scan was actually started.
     */
    private boolean scanning = false;

    /**
     * If set, scan is started when resumed.
     */
    private boolean scanOnResume = true;

    /**
     * Bluetooth adapter.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Adapter of scanned readers displayed in the list.
     */
    private FoundReaderAdapter readersAdapter;

    /**
     * Listener to activity.
     */
    private ReadersScanAndChooseFragment.OnReaderSelectedListener listener;

    /**
     * Database of known readers.
     */
    private ReaderDatabase readerStore;

    /**
     * Swipe refresh container used as pull down layout for scanning devices.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Actual scanner.
     */
    private ReaderListScanner scanner;

    /**
     * Passed to the scanner's startSession on each scan; the default is 10000.
     */
    private int scanDuration = 10000;

    /**
     * List for results.
     */
    private ListView readersList;

    /**
     * Callback for receiving scanned readers.
     */
    private ReaderListScanner.ReaderListListener scanCallback = new ReaderListScanner.ReaderListListener() {

        @Override
        public void onScanStopped() {

            // stop scan flag
            scanning = false;

            // disable refreshing
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onReadersUpdated(ScannedDevice[] devices) {

            if (isAdded()) {

                // The subclass hook sees the list before the adapter does.
                ReadersScanAndChooseFragment.this.onReadersScanned(devices);

                // simply push list from scanner into adapter to display it automatically
                readersAdapter.setReaders(devices);
            }
        }
    };

    /**
     * Button starting a scan.
     */
    private FloatingActionButton scanFab;

    /**
     * The two request codes must stay distinct, since the results are told apart only by this
     * value.
     */
    private final static int REQUEST_BLUETOOTH_ENABLE = 1;

    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 2;

    private SharedPreferences preferences;
}
