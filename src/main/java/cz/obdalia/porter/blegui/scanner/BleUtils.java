/*
 * Reports whether the device can use Bluetooth LE, which needs API level 18 or higher and the
 * system BLE feature, and returns the system Bluetooth adapter only when that check passes,
 * otherwise null.
 */
package cz.obdalia.porter.blegui.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtils {
    /**
     * Checks if the current device supports BLE.
     */
    public static boolean isBleSupported(Context context) {
        // The SDK check comes first, so the feature query runs only on API 18 and up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Gets BT adapter from the system.
     *
     * @see #isBleSupported(Context)
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (!isBleSupported(context)) {
            return null;
        } else {
            return ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
    }
}
