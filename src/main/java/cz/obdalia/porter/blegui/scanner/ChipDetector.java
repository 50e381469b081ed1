/*
 * Runs a detection session in one-second rounds and reports to a listener what kind of chip it
 * found. onSessionStart() resets the counters and schedules command 7; each command 7 closes the
 * current round and either starts the next scan or, after the last round, evaluates the counts.
 * onDeviceSeen() counts reads per device and round and can end the session early. Listener calls
 * are posted to the main handler.
 */
package cz.obdalia.porter.blegui.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Message;

import java.util.HashMap;

public class ChipDetector extends BaseBleScanner {
    /**
     * Per device address, one ReadCount per round indexed by roundIndex; a slot stays null for a
     * round in which the device was not seen.
     */
    private HashMap<String, ReadCount[]> readsByDevice = new HashMap<>();
    private int maxRounds;
    private int roundIndex;
    private ChipResultListener listener;
    private ChipDetector.DetectionResult result;

    public ChipDetector(Context context, BluetoothAdapter bluetoothAdapter,
                        int maxRounds, ChipResultListener listener)
            throws ScannerException {
        super(context, bluetoothAdapter, false);
        this.maxRounds = maxRounds;
        this.listener = listener;
    }

    private void endSession() {
        if (isSessionActive()) {
            // Clearing the active scan lets startScan() below create a new one, since startScan()
            // does nothing while a scan is active.
            stopScan();
            // With maxRounds 3, the ticks at 1, 2 and 3 s move roundIndex to 1, 2 and 3, and the
            // tick at 4 s evaluates, before the 6000 ms session timer fires. Reads while
            // roundIndex equals maxRounds are not counted.
            if (roundIndex < maxRounds) {
                roundIndex++;
                final int round = roundIndex;
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRoundStarted(round);
                    }
                });
                startScan();
                sendCommandDelayed(7, 1000);
            } else {
                stopSession();
                result = evaluateResult();
                final DetectionResult detection = result;
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(detection);
                    }
                });
            }
        }
    }

    private DetectionResult evaluateResult() {
        for (ReadCount[] chips : readsByDevice.values()) {
            int count = 0;
            for (ReadCount readCount : chips) {
                // Counts rounds with exactly one strong read; more than four such rounds for one
                // device gives CHIP_NEED_FORCE_SCAN, so this needs at least five rounds.
                if (readCount != null && readCount.strongReads == 1) {
                    count++;
                }
            }
            if (count > 4) {
                return DetectionResult.CHIP_NEED_FORCE_SCAN;
            }
        }
        return DetectionResult.ERROR_READER_NOT_FOUND;
    }

    @Override
    protected void handleScanMessage(Message msg) {
        if (msg.arg1 == 7) {
            endSession();
        }
    }

    @Override
    protected void onDeviceSeen(String deviceAddress, int rssi) {
        if (roundIndex < maxRounds) {
            ReadCount[] chips = readsByDevice.get(deviceAddress);
            if (chips == null) {
                chips = new ReadCount[maxRounds];
                readsByDevice.put(deviceAddress, chips);
            }
            if (chips[roundIndex] == null) {
                chips[roundIndex] = new ChipDetector.ReadCount();
            }
            chips[roundIndex].reads++;
            if (rssi > -70) {
                chips[roundIndex].strongReads++;
            }

            // The fourth read of one device within a single round reports CHIP_STANDARD and asks
            // the worker to stop the session.
            if (chips[roundIndex].reads > 3) {
                stopSession();
                result = DetectionResult.CHIP_STANDARD;
                final DetectionResult detection = result;
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(detection);
                    }
                });
            }
        }
    }

    @Override
    protected void onSessionStart() {
        readsByDevice.clear();
        roundIndex = 0;
        result = DetectionResult.NONE;
        sendCommandDelayed(7, 1000);
    }

    public void startDetection() {
        startSession(maxRounds * 2000);
    }

    public static enum DetectionResult {
        NONE,
        CHIP_STANDARD,
        CHIP_NEED_FORCE_SCAN,
        ERROR_READER_NOT_FOUND
    }

    class ReadCount {
        int reads;
        int strongReads;
    }

    public interface ChipResultListener {
        void onRoundStarted(int roundIndex);
        void onResult(DetectionResult result);
    }
}
