/*
 * Robolectric tests of the settings and about screens of MainActivity, opened through
 * MainActivityTest's drawer helpers. The settings test checks the order and keys of the
 * preferences and the HCE default. It clicks real rows, so that the auto-open switch starts
 * BleProximityService and the threshold dialog stores its value. The about test reads the value
 * column of the first four rows.
 */
package cz.obdalia.porter.blegui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.obdalia.porter.Bench;
import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.setupActivity(MainActivity.class);
        // Clears services started while the activity was launching, so getNextStartedService later
        // returns the one started by the click.
        shadowOf(main).clearStartedServices();
    }

    @Test
    public void settingsShowTheFourPreferencesAndStoreTheirValues() {
        MainActivityTest.select(main, R.id.drawer_settings);
        SettingsFragment settings = (SettingsFragment) MainActivityTest.shown(main);
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The loop below checks each key by position, so the count and the order must both match.
        assertEquals(4, screen.getPreferenceCount());
        String[] keys = {"pref_auto_open_enabled", "pref_auto_open_on_screen_on",
                "pref_auto_open_default_signal_threshold", "ima_porter_hce_enabled"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], screen.getPreference(i).getKey());
        }
        // The HCE switch reads as on without the test ever setting it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("ima_porter_hce_enabled", false));

        RecyclerView list = settings.getListView();
        // The RecyclerView only creates row views after measure and layout, and getChildAt needs
        // those views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Row 0 is the auto-open switch, and turning it on starts BleProximityService.
        list.getChildAt(0).performClick();
        assertEquals(BleProximityService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());

        list.getChildAt(2).performClick();
        // Runs the pending fragment transaction, so the preference dialog exists before it is
        // looked up by its tag.
        main.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.dialogSeekBar);
        // The bar runs from 0 to 45 and opens at 25.
        assertEquals(45, bar.getMax());
        assertEquals(25, bar.getProgress());
        bar.setProgress(10);
        // Progress 10 is labelled 15, the same value that is later stored.
        assertEquals("15", ((TextView) dialog.findViewById(R.id.dialogSeekBarLabel)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored value is read only after the positive button's work has run.
        Bench.settle();
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_auto_open_default_signal_threshold", 0));
    }

    @Test
    public void aboutListsNameVersionAndSupport() {
        Bench.bluetoothOn();
        MainActivityTest.select(main, R.id.drawer_about);
        ListView rows = (ListView) main.findViewById(R.id.listAboutItems);
        // Expected values of the first four rows in adapter order; rows after these are not
        // checked.
        String[] values = {"Porter", "1.2.6", "Supported", "Not supported"};
        for (int i = 0; i < values.length; i++) {
            TextView value = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textAboutItemValue);
            assertEquals(values[i], value.getText().toString());
        }
    }
}
