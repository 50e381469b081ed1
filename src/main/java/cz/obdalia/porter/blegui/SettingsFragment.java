/*
 * Shows the app settings loaded from R.xml.settings. When either auto-open switch changes, it
 * notifies BleProximityService by starting it again with a plain intent. SeekBarPreference entries
 * open in a SeekBarDialogFragment that targets this fragment, and all other preference dialogs get
 * the default handling.
 */
package cz.obdalia.porter.blegui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import cz.obdalia.porter.secamcctv.R;
import cz.obdalia.widgets.SeekBarDialogFragment;
import cz.obdalia.widgets.SeekBarPreference;

/**
 * Listens for preference changes from onCreate(Bundle) until onDestroy(), where the same listener is
 * unregistered.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private SeekBarPreference signalThresholdPref;
    private SwitchPreference autoOpenEnabledPref;
    private SwitchPreference autoOpenOnScreenOnPref;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preferences object is used to unregister in onDestroy(). Registering and unregistering
        // must stay paired, or the listener outlives the fragment.
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        // findPreference already works here because super.onCreate has called onCreatePreferences,
        // which loads R.xml.settings. The casts require these keys to be declared with these
        // preference types.
        autoOpenEnabledPref = (SwitchPreference) findPreference("pref_auto_open_enabled");
        autoOpenOnScreenOnPref = (SwitchPreference) findPreference("pref_auto_open_on_screen_on");
        signalThresholdPref = (SeekBarPreference) findPreference("pref_auto_open_default_signal_threshold");

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof SeekBarPreference) {
            SeekBarDialogFragment dialogFragment = SeekBarDialogFragment.newInstance(preference);
            // The target fragment lets the dialog reach back to this fragment.
            dialogFragment.setTargetFragment(this, 0);
            // The tag is the one the support preference library uses for its own preference
            // dialogs.
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two auto-open keys count. A change to the signal threshold or to any other key
        // starts nothing.
        boolean servicePrefChanged = "pref_auto_open_enabled".equals(key)
                || "pref_auto_open_on_screen_on".equals(key);

        // getActivity() is used right after, so nothing is sent while the fragment is detached.
        if (servicePrefChanged && !isDetached()) {
            Intent intent = new Intent(getActivity(), BleProximityService.class);
            // Starting a service that is already running delivers this intent to it again rather
            // than creating a second instance, so the call works as a change notice.
            getActivity().startService(intent);

            Log.d(TAG, "Automatic open setting changed. Notifying BleProximityService");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
