package cz.obdalia.porter;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.DrawableInflater;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test bench: a phone with BLE on and the location permission granted, and the app's loopers run
 * until nothing is left to do.
 */
public final class Bench {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter bluetoothOn() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        allowProgressSpinner();
        return adapter;
    }

    /**
     * Robolectric builds an activity's Resources on the JVM's system class loader, which holds an
     * uninstrumented copy of the framework, so the spinner of a ProgressDialog, a drawable the
     * framework inflates by class name, fails to load. Caching the sandbox's constructor for that
     * name avoids the lookup.
     */
    @SuppressWarnings("unchecked")
    public static void allowProgressSpinner() {
        try {
            Field cache = DrawableInflater.class.getDeclaredField("CONSTRUCTOR_MAP");
            cache.setAccessible(true);
            String name = "com.android.internal.graphics.drawable.AnimationScaleListDrawable";
            ((Map<String, Object>) cache.get(null)).put(name, Class.forName(name).getConstructor());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs every looper (the main one and the scanners' worker threads) until all are idle. */
    public static void settle() {
        for (int round = 0; round < 10; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Lets time pass, so delayed work such as scan sessions and timers runs. */
    public static void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }
}
