/*
 * Scans for known readers and sends the identifier to the strongest qualifying one. Each scan
 * start clears the ReaderTracker and schedules command 7; every 300 ms tick asks the tracker for
 * the best reader and either checks again later or stops scanning and starts a send. The
 * IdSendCallback shows a toast for the result and, once the send finishes, stops the session after
 * success or resumes scanning otherwise. Toasts and IdSendWorker calls run on the main handler,
 * scanner state on the worker thread.
 */
package cz.obdalia.porter.blegui.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cz.obdalia.porter.IdSendCallback;
import cz.obdalia.porter.IdSendWorker;
import cz.obdalia.porter.TransferStatus;
import cz.obdalia.porter.blegui.model.ScannedDevice;
import cz.obdalia.porter.secamcctv.R;

public class IdSendingScanner extends BaseBleScanner {
    private static final String logTag = IdSendingScanner.class.getSimpleName();

    private int sendCount = 0;
    private ReaderTracker readerTracker;
    private IdSendWorker idSender;
    private boolean sending;
    private boolean notifyIfNoReader;

    public IdSendingScanner(Context context, BluetoothAdapter bluetoothAdapter,
                            boolean continuousScans) throws ScannerException {
        super(context, bluetoothAdapter, continuousScans);

        // idListener is a field initializer, so it is already set when the constructor body passes
        // it here.
        idSender = new IdSendWorker(context, bluetoothAdapter, idListener);
        // Uses a window of 1 sample with continuous scans and 3 otherwise, matching
        // onContinuousScansChanged().
        readerTracker = new ReaderTracker(context, isContinuousScans() ? 1 : 3);
    }

    private void log(String message) {
        Log.d(logTag, message);
    }

    /**
     * Runs on each 300 ms tick. Once a send starts, no further tick is scheduled. The session then
     * waits for onFinished(), which sends CMD_STOP_SESSION or CMD_START_SCAN.
     */
    private void endSession() {
        if (isSessionActive()) {
            final ScannedDevice closestReader = readerTracker.pickBestReader();
            if (closestReader != null) {
                sending = true;
                // sendCount numbers the attempts so the 2500 ms timer below acts only for the
                // latest one: if attempt 1 fails and attempt 2 starts at 1200 ms, the timer of
                // attempt 1 at 2500 ms sees sendCount 2 and does nothing.
                final int attempt = ++sendCount;
                // Clearing the active scan lets the CMD_START_SCAN sent by onFinished() start a
                // fresh scan.
                stopScan();

                log("Start ID send");
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        idSender.sendId(closestReader.getAddress());
                    }
                });
                getWorkerHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A sender still connected 2500 ms after this attempt began is
                        // disconnected.
                        if (attempt == sendCount) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (idSender.isConnected()) {
                                        idSender.disconnect();
                                    }
                                }
                            });
                        }
                    }
                }, 2500);
            } else {
                log("No target reader available");
                // No reader qualifies yet; the scan keeps running and the check repeats after 300
                // ms.
                sendCommandDelayed(7, 300);
            }
        }
    }

    @Override
    protected void onSessionStopped() {
        /*
        If no identifier send has been in progress &&
        the "no reader in range" toast is required,
        notify user via toast.
        */
        if (!sending && notifyIfNoReader) {
            // Posted to the main handler, as this callback runs on the worker thread.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.toast_no_reader_in_range, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void handleScanMessage(Message msg) {
        if (msg.arg1 == 7) {
            endSession();
        }
    }

    @Override
    protected void onDeviceSeen(String deviceAddress, int rssi) {
        readerTracker.recordRssi(deviceAddress, rssi);
    }

    /**
     * Starts identifier sending session.
     * @param notifyNoReader Show the "no reader in range" toast if the session ends without
     *                       sending the identifier.
     */
    public void startWithNoReaderAlert(boolean notifyNoReader) {
        notifyIfNoReader = notifyNoReader;
        // The base session timer ends the session after 6000 ms even during a send; a later
        // CMD_START_SCAN then finds no active session and starts nothing.
        startSession(6 /* Magic number to make a session last 6 seconds. */ * 1000);
    }

    @Override
    protected void onSessionStart() {
        // Once any send starts, sending stays true for the rest of the session, so the no-reader
        // toast reflects only this session.
        sending = false;
    }

    @Override
    protected void onContinuousScansChanged(boolean continuous) {
        // setAverageWindow() also clears all tracked readers, so averages restart with the new
        // window.
        readerTracker.setAverageWindow(continuous ? 1 : 3);
    }

    @Override
    protected void onScanStarted() {
        // Each new scan, including one resumed after a failed send, picks from fresh samples only.
        readerTracker.clear();
        sendCommandDelayed(7, 300);
    }

    @Override
    protected void onClose() {
        log("Closing resources");
        if (idSender != null) {
            idSender.close();
        }
        if (readerTracker != null) {
            readerTracker.close();
        }
    }

    private final IdSendCallback idListener = new IdSendCallback() {
        // Written inside a main-thread runnable and read in onFinished(); volatile makes the write
        // visible across threads.
        private volatile boolean succeeded = false;

        @Override
        public void onStart() {
            succeeded = false;
        }

        @Override
        public void onResult(final TransferStatus status) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    log("Identifier sending " + String.valueOf(status));

                    int messageRes;
                    // Only OK sets succeeded; any other status shows its toast and leaves it
                    // false, so onFinished() resumes scanning.
                    switch (status) {
                        case OK:
                            messageRes = R.string.toast_sending_id_success;
                            succeeded = true;
                            break;
                        case ERROR_WRONG_KEY:
                            messageRes = R.string.toast_wrong_porter_key;
                            break;
                        case ERROR_UNKNOWN_LOCATION:
                            messageRes = R.string.toast_unknown_system_id;
                            break;
                        default:
                            messageRes = R.string.toast_sending_id_failed;
                    }

                    Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onPinRequested(String location) {
            log("Pin request");
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A PIN request cancels the send and shows a toast instead.
                    idSender.cancel();
                    Toast.makeText(getContext(), R.string.toast_pin_required, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onMotionVerificationChanged(boolean isMotionVerificationOpen) {}

        @Override
        public void onFinished() {
            // CMD_STOP_SESSION ends the session after a success. CMD_START_SCAN resumes scanning
            // in the same session and restarts the 300 ms checks through onScanStarted().
            if (succeeded) {
                sendCommandNow(CMD_STOP_SESSION);
            } else {
                sendCommandNow(CMD_START_SCAN);
            }
            // Reset so the next attempt in this session starts from false.
            succeeded = false;
        }
    };
}
