/*
 * A started service that checks three conditions on every start. It keeps one IdSendingScanner and
 * at most one screen-on receiver across starts, and releases both when a check fails or the
 * service is destroyed. Later starts reuse the scanner, so the force-scan choice read when it was
 * created holds until the scanner is released.
 */
package cz.obdalia.porter.blegui;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import cz.obdalia.porter.blegui.scanner.BleUtils;
import cz.obdalia.porter.blegui.scanner.IdSendingScanner;
import cz.obdalia.porter.blegui.scanner.ScannerException;

/**
 * Opens known auto-open readers without a tap. Every start runs one session that tells the user
 * when no reader is in range; while "pref_auto_open_on_screen_on" is on, each screen-on runs a
 * silent one. Without auto-open, BLE or the location permission the service stops itself.
 */
public class BleProximityService extends Service {

    private static final String TAG = BleProximityService.class.getSimpleName();

    private IdSendingScanner scanner;

    private BroadcastReceiver screenOnReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The auto-open switches live in the default preferences, while force scan is read from
        // "PORTER_PREFS" below, the file CalibrationActivity writes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!prefs.getBoolean("pref_auto_open_enabled", false) || !BleUtils.isBleSupported(this)
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Automatic open is off or not possible, stopping");
            // Calling release here as well as in onDestroy is harmless, because release nulls what
            // it closes and the second call finds nothing.
            release();
            stopSelf();
            return START_NOT_STICKY;
        }

        // The scanner is created once; later starts only begin a new session on it.
        if (scanner == null) {
            boolean continuousScans = getSharedPreferences("PORTER_PREFS", Context.MODE_PRIVATE)
                    .getBoolean("pref_force_scan_enabled", false);
            try {
                scanner = new IdSendingScanner(getApplicationContext(),
                        BleUtils.getBluetoothAdapter(this), continuousScans);
            } catch (ScannerException e) {
                Log.w(TAG, "Scanner creation failed: " + e.getMessage());
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // true asks for a session that alerts when no reader is found; screen-on sessions pass
        // false and stay silent.
        scanner.startWithNoReaderAlert(true);

        if (prefs.getBoolean("pref_auto_open_on_screen_on", false)) {
            // The null check keeps a single registration across repeated starts, since a second
            // receiver would start two sessions for every screen-on.
            if (screenOnReceiver == null) {
                screenOnReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The field scanner is read when each broadcast arrives; release
                        // unregisters this receiver before it clears scanner.
                        scanner.startWithNoReaderAlert(false);
                    }
                };
                registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            }
        } else {
            releaseReceiver();
        }
        // START_STICKY lets the system restart the service after it is killed, and this method
        // never reads the intent it is given.
        return START_STICKY;
    }

    private void releaseReceiver() {
        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
    }

    private void release() {
        // The receiver goes first, so it is gone before scanner is set to null.
        releaseReceiver();
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
