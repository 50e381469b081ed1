package cz.obdalia.porter.blegui.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Base functionality of a class that scans for and handles LE devices in time frames a.k.a sessions.
 * A session lasts specified time, during which it scans (with periodic scan restarts or not;
 * see restartScans).
 * After the session ends, it's up to the derived class to handle results and logic of the session.
 * A session can also be stopped manually, in such case the same logic (onSessionStopped())
 * is run as when the session times out.
 */
public abstract class BaseBleScanner {
    private static final String logTag = BaseBleScanner.class.getSimpleName();

    /**
     * Session and scan state is changed on the worker thread. Adapter start and stop calls and
     * listener callbacks are posted to mainHandler.
     */
    private HandlerThread workerThread;
    private MessageHandler workerHandler;
    private Handler mainHandler;
    private ScanCallback activeScan;

    private BluetoothAdapter bluetoothAdapter;
    /** Session handling. */
    private boolean sessionActive = false;
    /**
     * Identifies the current session. A timeout from an earlier session compares unequal and does
     * nothing.
     */
    private int sessionId = 0;
    private Context context;
    /** Restart the scan periodically for the duration of the whole session. */
    private boolean restartScans;

    /**
     * Command codes travel in msg.arg1. Subclasses use 7 for their own timers, which reach
     * handleScanMessage(). New codes must not reuse 1 to 5.
     */
    public static final int CMD_START_SESSION = 1;
    public static final int CMD_STOP_SESSION = 2;
    public static final int CMD_START_SCAN = 3;
    public static final int CMD_STOP_SCAN = 4;
    private static final int CMD_DEVICE_SEEN = 5;

    /**
     * Interval in which an active scan is restarted when scans are restarted during a session.
     */
    private static final long AUTO_OPEN_SCAN_CHECK_FREQUENCY_MS = 1000;

    /**
     * Constructor.
     *
     * @param continuousScans Restart scans periodically for the duration of session.
     * @throws ScannerException If the background looper can't be obtained.
     */
    public BaseBleScanner(Context context, BluetoothAdapter bluetoothAdapter,
                          boolean continuousScans)
            throws ScannerException {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.restartScans = continuousScans;

        // Binds to the constructing thread's looper. That thread must have one, and it receives
        // all adapter calls.
        mainHandler = new Handler();
        workerThread = new HandlerThread("Auto open background thread");
        workerThread.start();
        Looper workerLooper = workerThread.getLooper();
        // HandlerThread.getLooper() returns null if the thread is not alive.
        if (workerLooper == null) {
            throw new ScannerException("AutoOpener can't get background looper");
        } else {
            workerHandler = new MessageHandler(workerLooper);
        }
    }

    /**
     * Restarts the scan of the specified callback with a new callback, as long as the specified
     * callback is the active one, and schedules the next restart.
     */
    private void restartScan(final ScanCallback restartedCallback) {
        // A fresh callback is used per restart. The chain continues only while the session is
        // active and this callback's predecessor is still activeScan, so stopScan() or a new scan
        // ends it.
        final ScanCallback callback = new ScanCallback();
        if (sessionActive && restartedCallback.equals(activeScan)) {
            log("Restart scan");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Stop and start happen in one main-thread runnable so they always run in this
                    // order.
                    bluetoothAdapter.stopLeScan(restartedCallback);
                    bluetoothAdapter.startLeScan(callback);
                }
            });
            workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartScan(callback);
                }
            }, AUTO_OPEN_SCAN_CHECK_FREQUENCY_MS);
            // Updated on the worker thread right away, so a following stopScan() stops the new
            // callback.
            activeScan = callback;
        }
    }

    private void log(String message) {
        Log.d(logTag, message);
    }

    private void beginSession(int duration) {
        if (!sessionActive) {
            log("Start session");
            sessionActive = true;
            // Pre-increment, so the first session has id 1.
            final int callbackSessionIndex = ++sessionId;
            // Runs before startScan() so subclass state is reset before onScanStarted() fires.
            onSessionStart();
            startScan();
            getWorkerHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callbackSessionIndex == sessionId) {
                        endSession();
                    }
                }
            }, duration);
        } else {
            log("Not starting session");
        }
    }

    private void endSession() {
        if (sessionActive) {
            log("Stop session");
            // sessionActive is cleared before onSessionStopped(), so overrides see the session as
            // ended.
            stopScan();
            sessionActive = false;
            onSessionStopped();
        }
    }

    /**
     * Override this method to take action after a session has stopped.
     * This method is always executed on the worker thread.
     *
     * @see #stopSession()
     */
    protected void onSessionStopped() {}

    /**
     * Starts a new session that will last specified duration.
     */
    public final void startSession(int durationMillis) {
        sendCommand(CMD_START_SESSION, durationMillis, null);
    }

    /**
     * Sends simple command to this class's worker thread with specified delay.
     */
    protected void sendCommandDelayed(int command, int delayMillis) {
        // Delayed commands outlive the session that scheduled them; handlers check
        // isSessionActive().
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = command;
        workerHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Sends a command with data to this class's worker thread.
     */
    protected void sendCommand(int command, int value, Object obj) {
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = command;
        msg.arg2 = value;
        msg.obj = obj;
        workerHandler.sendMessage(msg);
    }

    /**
     * Override this method to handle commands sent to the worker thread that are not handled
     * by this class.
     */
    protected void handleScanMessage(Message msg) {}

    /**
     * Called when a LE device is detected during a scan.
     * This method is always executed on the worker thread.
     */
    protected abstract void onDeviceSeen(String deviceId, int rssi);

    /**
     * Called when a new session gets started. This method may be used to set up the scanner class
     * based on session/scanning parameters.
     * This method is always executed on the worker thread.
     */
    protected void onSessionStart() {}

    /**
     * Called immediately after continuousScans property is updated by calling setContinuousScans().
     * This method is always executed on the worker thread.
     */
    protected void onContinuousScansChanged(boolean continuousScans) {}

    /**
     * Same as sendCommandDelayed() without delay; arg2 and obj stay at their defaults.
     */
    protected void sendCommandNow(int command) {
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = command;
        workerHandler.sendMessage(msg);
    }

    /**
     * Called when a new scan gets started.
     * This method is always executed on the worker thread.
     */
    protected void onScanStarted() {}

    /**
     * Enable or disable automatic scan restarting.
     * This method is safe to run on any thread.
     */
    public final void setContinuousScans(final boolean restartScans) {
        // Posted so restartScans and onContinuousScansChanged() change only on the worker
        // thread, in order with other commands.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseBleScanner.this.restartScans = restartScans;
                onContinuousScansChanged(restartScans);
            }
        });
    }

    /**
     * This method can free up any resources. It is called after a session is stopped on
     * the worker thread.
     *
     * @see #close()
     */
    protected void onClose() {}

    /**
     * Stops the session as soon as possible.
     * This method is safe to run on any thread.
     *
     * @see #endSession()
     */
    public final void stopSession() {
        sendCommandNow(CMD_STOP_SESSION);
    }

    public boolean isContinuousScans() {
        return restartScans;
    }

    /**
     * Starts a scan if a session is active and no scan is running.
     *
     * @see #stopScan()
     */
    protected final void startScan() {
        // Only one scan runs at a time, and only inside a session.
        if (sessionActive && activeScan == null) {
            log("Start scan");
            final ScanCallback callback = new ScanCallback();
            // activeScan is set before onScanStarted() and before the adapter start is posted.
            activeScan = callback;
            onScanStarted();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.startLeScan(callback);
                }
            });
            if (restartScans) {
                workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartScan(callback);
                    }
                }, AUTO_OPEN_SCAN_CHECK_FREQUENCY_MS);
            }
        } else {
            log("Not starting scan");
        }
    }

    protected final void stopScan() {
        // The captured callback lets the main-thread runnable stop this exact scan even after
        // activeScan changes.
        final ScanCallback callback = activeScan;
        if (callback != null) {
            log("Stop scan");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(callback);
                }
            });
            activeScan = null;
        }
    }

    /**
     * Stops current session and lets it end properly, then ends the worker thread.
     * After this method is called, this object can't be used, no new session will take place.
     *
     * This method is safe to run on any thread.
     *
     * @see #endSession()
     * @see #onClose()
     */
    public final void close() {
        // Runs after commands already queued. quit() then discards any messages still pending,
        // including delayed ones.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                endSession();
                onClose();
                workerThread.quit();
            }
        });
    }

    /**
     * @return True when a session is alive.
     *
     * @see #startSession(int)
     * @see #stopSession()
     */
    protected final boolean isSessionActive() {
        return sessionActive;
    }

    protected final Context getContext() {
        return context;
    }

    protected final Handler getMainHandler() {
        return mainHandler;
    }

    protected final Handler getWorkerHandler() {
        return workerHandler;
    }

    private class ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only devices with RSSI above -90 and a name starting with "IMA" or "BLE_IMA" are
            // forwarded. The worker thread gets the RSSI in arg2 and the address in obj.
            if (rssi > -90 && device.getName() != null &&
                    (device.getName().startsWith("IMA") || device.getName().startsWith("BLE_IMA"))) {
                sendCommand(CMD_DEVICE_SEEN, rssi, device.getAddress());
            }
        }
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case CMD_START_SESSION:
                    beginSession(msg.arg2);
                    break;
                case CMD_STOP_SESSION:
                    endSession();
                    break;
                case CMD_START_SCAN:
                    startScan();
                    break;
                case CMD_STOP_SCAN:
                    stopScan();
                    break;
                case CMD_DEVICE_SEEN:
                    onDeviceSeen((String)msg.obj, msg.arg2);
                    break;
                default:
                    // Codes not handled here, such as the subclasses' 7, go to
                    // handleScanMessage().
                    handleScanMessage(msg);
            }
        }
    }
}
