/*
 * Starts one detection when the screen is created and closes the detector in onDestroy. Progress
 * and the outcome reach the two text views through the listener, and only a definite outcome
 * writes the preference.
 */
package cz.obdalia.porter.blegui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import cz.obdalia.porter.blegui.scanner.BleUtils;
import cz.obdalia.porter.blegui.scanner.ChipDetector;
import cz.obdalia.porter.blegui.scanner.ScannerException;
import cz.obdalia.porter.secamcctv.R;

/**
 * Finds out whether this phone sees readers only with force scan. It runs ChipDetector, shows each
 * round and the result, and stores the outcome as "pref_force_scan_enabled" in PORTER_PREFS,
 * where ReadersScanAndChooseFragment reads it. Without a reader the setting stays as it was.
 */
public class CalibrationActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * ChipDetector needs at least five rounds to tell that force scan is needed.
     */
    private static final int ROUNDS = 5;

    private TextView roundView;

    private TextView resultView;

    private ChipDetector detector;

    /**
     * Maps each DetectionResult to a stored choice and a message; any result other than the two
     * handled ones takes the default branch and leaves the preference unchanged.
     */
    private final ChipDetector.ChipResultListener resultListener = new ChipDetector.ChipResultListener() {
        @Override
        public void onRoundStarted(int roundIndex) {
            // The calibration_round string is formatted with the index of the round just started.
            roundView.setText(getString(R.string.calibration_round, roundIndex));
        }

        @Override
        public void onResult(ChipDetector.DetectionResult result) {
            int message;
            switch (result) {
                case CHIP_STANDARD:
                    storeForceScan(false);
                    message = R.string.calibration_standard;
                    break;
                case CHIP_NEED_FORCE_SCAN:
                    storeForceScan(true);
                    message = R.string.calibration_force_scan;
                    break;
                default:
                    // No write happens here, so an earlier calibration's value survives a run with
                    // no reader.
                    message = R.string.calibration_no_reader;
            }
            resultView.setText(message);
        }
    };

    private void storeForceScan(boolean forceScan) {
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // BleProximityService reads this key only when it creates its scanner.
        getSharedPreferences("PORTER_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_force_scan_enabled", forceScan).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_calibration);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        roundView = (TextView) findViewById(R.id.textCalibrationRound);
        resultView = (TextView) findViewById(R.id.textCalibrationResult);

        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(this);
        // A null adapter means the phone has no Bluetooth, so detector stays null and onDestroy
        // skips close.
        if (adapter == null) {
            resultView.setText(R.string.ble_not_supported);
            return;
        }
        try {
            detector = new ChipDetector(getApplicationContext(), adapter, ROUNDS, resultListener);
            detector.startDetection();
        } catch (ScannerException e) {
            // If startDetection throws, detector is already assigned and is still closed in
            // onDestroy.
            resultView.setText(R.string.ble_not_supported);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when there was no adapter or the constructor threw.
        if (detector != null) {
            detector.close();
        }
        super.onDestroy();
    }
}
