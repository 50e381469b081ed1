package cz.obdalia.porter.blegui.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.blegui.model.ScannedDevice;

/**
 * Collects readers seen during a session with averaged RSSI. It reports them every 300 ms, or once
 * when the session stops if reportOnStop is set.
 */
public class ReaderListScanner extends BaseBleScanner {
    private static final String logTag = BaseBleScanner.class.getSimpleName();

    /** Key is device address, value is rssi average for this address. */
    private Map<String, RollingAverage> averages = new HashMap<>();
    private List<ScannedDevice> readers = new ArrayList<>();
    private ReaderListListener listener;
    private boolean listDirty;
    private int averageWindow;
    private boolean reportOnStop;
    private ReaderDatabase readerRepository;

    /**
     * Constructor.
     *
     * @param reportOnStop Use true to report readers only when the session stops.
     *                     Use false to report them periodically during the session.
     * @param continuousScans Restart scans periodically for the duration of session.
     * @throws ScannerException
     *
     * @see BaseBleScanner#BaseBleScanner(Context, BluetoothAdapter, boolean)
     */
    public ReaderListScanner(Context context, BluetoothAdapter adapter,
                             ReaderListListener listener, boolean reportOnStop,
                             boolean continuousScans)
            throws ScannerException {
        super(context, adapter, continuousScans);
        this.listener = listener;
        this.reportOnStop = reportOnStop;

        /*
        Continuous scans use only the latest RSSI sample, otherwise the RSSI is averaged
        over the last three samples.
        */
        averageWindow = continuousScans ? 1 : 3;
        readerRepository = new ReaderDatabase(context);
    }

    /**
     * This only reports and reschedules; it does not end the session. A report is sent only if new
     * samples arrived since the last one.
     */
    private void endSession() {
        /*
        Report all readers seen so far with their averaged RSSI.
        */
        if (listDirty) {
            // The list is copied into a new array so the listener on the main thread never sees
            // later changes.
            final ScannedDevice[] deviceReadings = new ScannedDevice[readers.size()];
            int i = 0;
            for (ScannedDevice reader : readers) {
                deviceReadings[i] = new ScannedDevice(reader.getAddress(),
                        reader.getName(), averages.get(reader.getAddress()).average());
                ++i;
            }

            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onReadersUpdated(deviceReadings);
                }
            });

            listDirty = false;
        }

        // On the final report from onSessionStopped(), the session is already inactive, so nothing
        // is rescheduled.
        if (this.isSessionActive()) {
            /*
            Schedule the next report while the session lasts.
            */
            sendCommandDelayed(7, 300);
        }
    }

    @Override
    protected void onSessionStopped() {
        if (reportOnStop) {
            endSession();
        }
        // onScanStopped() is sent after every session end, in both report modes.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onScanStopped();
            }
        });
    }

    @Override
    protected void handleScanMessage(Message msg) {
        // Ignores ticks that arrive after the session has stopped.
        if (msg.arg1 == 7 && isSessionActive()) {
            endSession();
        }
    }

    @Override
    protected void onDeviceSeen(String deviceId, int rssi) {
        // On an address's first sighting, an average is created and the repository supplies a
        // name. Unknown readers stay unnamed.
        RollingAverage average = averages.get(deviceId);
        if (average == null) {
            average = new RollingAverage(averageWindow);
            average.addSample(rssi);
            averages.put(deviceId, average);
            ScannedDevice device = new ScannedDevice();
            device.setAddress(deviceId);
            Reader knownReader = readerRepository.findByMacAddress(deviceId);
            if (knownReader != null) {
                device.setName(knownReader.getName());
            }
            readers.add(device);
        } else {
            average.addSample(rssi);
        }
        listDirty = true;
    }

    @Override
    protected void onSessionStart() {
        // Cleared per session, not per scan, so scan restarts within a session keep accumulating.
        averages.clear();
        readers.clear();
    }

    @Override
    protected void onContinuousScansChanged(boolean continuousScans) {
        averageWindow = continuousScans ? 1 : 3;
        averages.clear();
        readers.clear();
    }

    @Override
    protected void onScanStarted() {
        // The first report of a scan waits for a fresh sample.
        listDirty = false;
        /*
        Unless readers are reported only when the session stops, start periodic reports.
        */
        if (!reportOnStop) {
            sendCommandDelayed(7, 300);
        }
    }

    @Override
    protected void onClose() {
        readerRepository.close();
    }

    public interface ReaderListListener {
        void onReadersUpdated(ScannedDevice[] readers);
        void onScanStopped();
    }
}
