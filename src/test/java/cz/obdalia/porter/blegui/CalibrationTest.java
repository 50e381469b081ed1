/*
 * Drives CalibrationActivity, opened from MainActivity's menu, against a simulated reader that
 * advertises at chosen signal strengths. Each test checks the verdict shown and the
 * pref_force_scan_enabled value left in PORTER_PREFS. Many sightings in one round turn force scan
 * off. One strong sighting in each of five rounds turns it on. No sightings at all leave the
 * preference unwritten.
 */
package cz.obdalia.porter.blegui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.obdalia.porter.Bench;
import cz.obdalia.porter.BleReaderLink;
import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    private BleReaderLink reader;
    private SharedPreferences porterPrefs;
    private CalibrationActivity calibration;

    @Before
    public void setUp() {
        reader = new BleReaderLink(Bench.bluetoothOn(), "00:11:22:33:44:55", "IMA door");
        porterPrefs = Bench.app().getSharedPreferences("PORTER_PREFS", Context.MODE_PRIVATE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Bench.advance(600);
        shadowOf(main).clickMenuItem(R.id.action_ble_calibration);
        Intent intent = shadowOf(main).getNextStartedActivity();
        calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        Bench.settle();
    }

    private String shown(int id) {
        return ((TextView) calibration.findViewById(id)).getText().toString();
    }

    @Test
    public void aReaderSeenOftenInOneRoundIsAStandardChip() {
        // Set to true first, so a false afterwards shows that calibration wrote it.
        porterPrefs.edit().putBoolean("pref_force_scan_enabled", true).commit();
        // Four advertisements at -80 with no time advanced between them, so all fall in one round.
        for (int i = 0; i < 4; i++) {
            reader.advertise(-80);
        }
        Bench.settle();
        assertEquals("Standard chip: force scan is off", shown(R.id.textCalibrationResult));
        assertFalse(porterPrefs.getBoolean("pref_force_scan_enabled", true));
    }

    @Test
    public void aReaderSeenOnceStronglyEachRoundNeedsForceScan() {
        // Each round sees one advertisement at -60 and then a further 1000 on the bench clock. The
        // label must read Round 1 through Round 5 in turn.
        for (int round = 1; round <= 5; round++) {
            reader.advertise(-60);
            Bench.advance(1000);
            assertEquals("Round " + round, shown(R.id.textCalibrationRound));
        }
        // One more 1000 after the fifth round brings the verdict.
        Bench.advance(1000);
        assertEquals("This phone needs force scan: force scan is on", shown(R.id.textCalibrationResult));
        assertTrue(porterPrefs.getBoolean("pref_force_scan_enabled", false));
    }

    @Test
    public void withoutAReaderNothingChanges() {
        // 7000 passes with no advertisement at all.
        Bench.advance(7000);
        assertEquals("No reader found: stand by a reader and try again", shown(R.id.textCalibrationResult));
        // The key is absent, not false, so nothing was written when no reader was found.
        assertFalse(porterPrefs.contains("pref_force_scan_enabled"));
    }
}
