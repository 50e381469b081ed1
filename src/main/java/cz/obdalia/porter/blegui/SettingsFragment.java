package cz.obdalia.porter.blegui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.d;
import android.util.Log;

import cz.obdalia.porter.secamcctv.R;
import cz.obdalia.widgets.SeekBarDialogFragment;
import cz.obdalia.widgets.SeekBarPreference;

/**
 * Listens for preference changes from a(Bundle) until t(), where the same listener is
 * unregistered.
 */
public class SettingsFragment extends d
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private SeekBarPreference signalThresholdPref;
    private SwitchPreference autoOpenEnabledPref;
    private SwitchPreference autoOpenOnScreenOnPref;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // The same preferences object is used to unregister in t(). Registering and unregistering
        // must stay paired, or the listener outlives the fragment.
        SharedPreferences prefs = a().F();

        autoOpenEnabledPref = (SwitchPreference) a("pref_auto_open_enabled");
        autoOpenOnScreenOnPref = (SwitchPreference) a("pref_auto_open_on_screen_on");
        signalThresholdPref = (SeekBarPreference) a("pref_auto_open_default_signal_threshold");

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void a(Bundle bundle, String s) {
        c(R.xml.settings);
    }

    @Override
    public void b(Preference preference) {
        // A SeekBarPreference gets its own dialog, targeted at this fragment with request code 0.
        // Every other preference uses the default handling.
        if (preference instanceof SeekBarPreference) {
            SeekBarDialogFragment dialogFragment = SeekBarDialogFragment.newInstance(preference);
            dialogFragment.a(this, 0);
            dialogFragment.a(l(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.b(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two auto-open switches notify the service. Changing the signal threshold does
        // not.
        boolean servicePrefChanged = "pref_auto_open_enabled".equals(key)
                || "pref_auto_open_on_screen_on".equals(key);

        if (servicePrefChanged && !o()) {
            Intent intent = new Intent(j(), BleProximityService.class);
            // If the service is already running, startService delivers another start command
            // instead of creating a second instance.
            j().startService(intent);

            Log.d(TAG, "Automatic open setting changed. Notifying BleProximityService");
        }
    }

    @Override
    public void t() {
        super.t();

        SharedPreferences prefs = a().F();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
