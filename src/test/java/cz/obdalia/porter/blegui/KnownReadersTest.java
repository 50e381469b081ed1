/*
 * Tests the My doors screen: adding a reader by scanning in ReadersScanAndChooseActivity and
 * naming it in KnownReaderEditActivity, how the list shows auto-open, and the confirm dialog
 * before deletion. Each started activity is built by hand from the intent MainActivity started,
 * and a result goes back through receiveResult. The test follows one reader from scan through form
 * to list and ReaderDatabase.
 */
package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.obdalia.porter.Bench;
import cz.obdalia.porter.BleReaderLink;
import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KnownReadersTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Bluetooth is turned on before MainActivity is built.
        Bench.bluetoothOn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        MainActivityTest.select(main, R.id.drawer_my_doors);
    }

    private ListView rows() {
        // Pausing and resuming main stands for coming back from the editor before the list is
        // read.
        controller.pause().resume();
        Bench.settle();
        return (ListView) main.findViewById(R.id.knownReadersList);
    }

    private KnownReaderEditActivity editor(Intent intent) {
        // Fails at once if the intent opens any screen other than the editor.
        assertEquals(KnownReaderEditActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(KnownReaderEditActivity.class, intent).setup().get();
    }

    @Test
    public void aScannedReaderIsPickedNamedAndListed() {
        main.findViewById(R.id.fab).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ReadersScanAndChooseActivity.class.getName(), scan.getComponent().getClassName());
        // The chooser is built from the intent main started for a result, so its result can later
        // be delivered back to main.
        Activity chooser = Robolectric.buildActivity(ReadersScanAndChooseActivity.class, scan).setup().get();
        Bench.settle();
        // The reader starts advertising at -60 only after the chooser is up; after advance(400) it
        // must be the chooser's first entry.
        new BleReaderLink(Bench.bluetoothOn(), "00:11:22:33:44:55", "IMA front door").advertise(-60);
        Bench.advance(400);
        shadowOf((ListView) chooser.findViewById(R.id.devicesList)).performItemClick(0);
        // Picking the entry finishes the chooser, and its result code and intent are passed to
        // main.
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(scan, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // main must follow the chooser's result by opening the editor, already showing the picked
        // MAC address.
        KnownReaderEditActivity form = editor(shadowOf(main).getNextStartedActivity());
        assertEquals("00:11:22:33:44:55", ((TextView) form.findViewById(R.id.textViewReaderMac)).getText().toString());
        // Saving without a name is refused: the form stays open and shows a toast.
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertFalse(form.isFinishing());
        assertEquals("Enter a name for the reader", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.editReaderName)).setText("Front door");
        ((Switch) form.findViewById(R.id.checkAutoOpenEnabled)).setChecked(true);
        ((Switch) form.findViewById(R.id.checkUseDefaultSignalStrengthThreshold)).setChecked(false);
        ((SeekBar) form.findViewById(R.id.seekBarSignalStrengthThreshold)).setProgress(15);
        // Progress 15 is shown as 20, the same threshold that is stored below.
        assertEquals("20", ((TextView) form.findViewById(R.id.textViewSignalStrengthThreshold)).getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(form.isFinishing());

        TextView autoOpen = (TextView) rows().getChildAt(0).findViewById(R.id.knownReaderAutoOpen);
        assertEquals("Auto-open on", autoOpen.getText().toString());
        // A reader with auto-open on has a green label. The Garage reader in deletingAsksFirst has
        // auto-open off and gets red.
        assertEquals(main.getResources().getColor(R.color.green), autoOpen.getCurrentTextColor());
        Reader stored = new ReaderDatabase(Bench.app()).findByMacAddress("00:11:22:33:44:55");
        assertEquals("Front door", stored.getName());
        assertEquals(20, stored.getSignalStrengthThreshold());
    }

    @Test
    public void deletingAsksFirst() {
        // This reader is stored with auto-open false, so its label must be red.
        new ReaderDatabase(Bench.app()).addReader(new Reader("00:11:22:33:44:66", "Garage", false, true, 30));
        TextView autoOpen = (TextView) rows().getChildAt(0).findViewById(R.id.knownReaderAutoOpen);
        assertEquals(main.getResources().getColor(R.color.red), autoOpen.getCurrentTextColor());

        rows().getChildAt(0).findViewById(R.id.knownReaderDeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves the reader, so the count of 2 is the reader plus one more list item.
        assertEquals(2, rows().getAdapter().getCount());
        rows().getChildAt(0).findViewById(R.id.knownReaderDeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the reader, leaving a count of 1.
        assertEquals(1, rows().getAdapter().getCount());
    }
}
