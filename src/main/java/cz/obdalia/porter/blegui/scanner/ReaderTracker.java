package cz.obdalia.porter.blegui.scanner;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import cz.obdalia.porter.blegui.DeviceUtils;
import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.blegui.model.ScannedDevice;

/**
 * Chooses from a group of known devices that emit BLE signals.
 * It ignores the devices that are not known to the repository by their mac address, only using
 * those that are known and automatically openable.
 */
public class ReaderTracker {
    private Context context;
    private ReaderDatabase repository;
    /** Keys in this map are MAC address of detected readers. */
    private Map<String, TrackedReader> tracked;
    private int averageWindow;

    public ReaderTracker(Context context, int averageWindow) {
        this.context = context;
        this.averageWindow = averageWindow;
        repository = new ReaderDatabase(context);
        tracked = new HashMap<>();
    }

    /**
     * Picks the tracked reader with the strongest average signal that reaches its signal
     * strength threshold.
     *
     * @return Null if no reader can be opened automatically (including when called before any calls
     * to method recordRssi()).
     * @see #recordRssi(String, int)
     */
    public ScannedDevice pickBestReader() {
        ScannedDevice best = null;
        if (!tracked.isEmpty()) {
            /*
            Convert the stored default threshold to RSSI so it can be compared with
            the averaged RSSI.
            */
            int defaultThreshold = DeviceUtils.fromDeviceValue(
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getInt("pref_auto_open_default_signal_threshold", 38)
            );
            // Only readers that are known and auto-open enabled are compared. Each is checked
            // against its own threshold or against the default.
            for (TrackedReader item : tracked.values()) {
                if (item.known) {
                    int averageRssi = item.rssiAverage.average();
                    // The threshold is inclusive: an average equal to it qualifies.
                    boolean qualifiesForOpening = (item.reader.isUseDefaultSignalStrengthThreshold() ?
                            averageRssi >= defaultThreshold :
                            averageRssi >= DeviceUtils.fromDeviceValue(item.reader.getSignalStrengthThreshold()));
                    if (qualifiesForOpening) {
                        if (best == null) {
                            best = new ScannedDevice(item.reader.getMacAddress(), item.reader.getName(), averageRssi);
                        } else if (averageRssi > best.getRssi()) {
                            best.setAddress(item.reader.getMacAddress());
                            best.setName(item.reader.getName());
                            best.setRssi(averageRssi);
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Updates rolling average window.
     *
     * @see RollingAverage#RollingAverage(int)
     */
    public void setAverageWindow(int windowSize) {
        this.averageWindow = windowSize;
        // Existing averages were built with the old window, so they are dropped.
        clear();
    }

    /**
     * Records given RSSI. Creates a new tracked reader if it doesn't exist.
     *
     * @see #pickBestReader()
     */
    public void recordRssi(String readerId, int rssi) {
        TrackedReader item = tracked.get(readerId);
        // The repository is queried once per address. The result, including "not usable", is
        // cached until clear().
        if (item == null) {
            Reader reader = repository.findByMacAddress(readerId);
            if (reader != null && reader.isAutoOpenEnabled()) {
                item = new TrackedReader(true,
                        reader, new RollingAverage(averageWindow));
                item.rssiAverage.addSample(rssi);
            } else {
                // Placeholder that avoids repeated lookups; its reader and average stay null.
                item = new TrackedReader(false, null, null);
            }
            tracked.put(readerId, item);
        } else if (item.known) {
            item.rssiAverage.addSample(rssi);
        }
    }

    /**
     * Clears all tracked devices.
     */
    public void clear() {
        tracked.clear();
    }

    public void close() {
        if (repository != null) {
            repository.close();
        }
    }

    /**
     * When known is false, reader and rssiAverage are null.
     */
    private class TrackedReader {
        private boolean known;
        private Reader reader;
        private RollingAverage rssiAverage;

        public TrackedReader(boolean recognized, Reader reader, RollingAverage average) {
            this.known = recognized;
            this.reader = reader;
            this.rssiAverage = average;
        }
    }
}
