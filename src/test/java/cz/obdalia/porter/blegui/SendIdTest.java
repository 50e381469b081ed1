/*
 * Robolectric tests of how MainActivity sends a stored credential to a door reader over a
 * simulated BLE link. setUp stores one credential, starts the activity and has two readers
 * advertise, so the list holds both with the -60 reader first. Each test taps that reader through
 * tap(). It then plays the reader's side with send and notify and checks the app's replies through
 * received(). Every exchange ends with a toast, which assertToast reads after settling, and most
 * tests also check that the link is closed.
 */
package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.obdalia.porter.Bench;
import cz.obdalia.porter.BleReaderLink;
import cz.obdalia.porter.CredentialDatabase;
import cz.obdalia.porter.DoorReader;
import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendIdTest {

    /**
     * Two-byte reply the app is expected to give after a reader step it accepts, as checked after
     * the location ID and the PIN prompt.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private MainActivity activity;
    private BleReaderLink link;
    private DoorReader reader;

    @Before
    public void setUp() {
        Bench.bluetoothOn();
        // Stored before the activity starts. Its numbers 123456 and 4321 come back from readCard
        // in the opposite order, as {4321, 123456}.
        new CredentialDatabase(Bench.app()).addCredential("Main door", 123456, 4321, "secret", "Office", false);
        activity = Robolectric.setupActivity(MainActivity.class);
        Bench.settle();
        // Only this reader is ever connected; the far reader advertised next is there to test
        // sorting by signal.
        link = new BleReaderLink(Bench.bluetoothOn(), "00:11:22:33:44:55", "IMA door");
        reader = DoorReader.forStoredCredential(Bench.app(), "Main door");
        new BleReaderLink(Bench.bluetoothOn(), "00:11:22:33:44:66", "BLE_IMA far door").advertise(-80);
        // At -60 this reader is stronger than the far one at -80, so it is listed at position 0.
        link.advertise(-60);
        // Moves the clock on far enough for both advertisements to appear in the list.
        Bench.advance(600);
    }

    private ListView foundReaders() {
        return (ListView) activity.findViewById(R.id.devicesList);
    }

    /** The user taps the strongest reader and the reader accepts the connection. */
    private void tap() {
        // Position 0 is the strongest reader because of the ordering set up in setUp.
        shadowOf(foundReaders()).performItemClick(0);
        // Without this step the app has no open connection to exchange data on.
        link.accept();
    }

    private void assertToast(String text) {
        // The toast is only posted once pending app work has run, so reading it earlier would give
        // the previous toast.
        Bench.settle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnAFoundReaderSendsTheStoredCredential() {
        // One row for each advertised address, 00:11:22:33:44:55 and ...:66.
        assertEquals(2, foundReaders().getAdapter().getCount());
        // Strongest first, its RSSI of -60 shown on the threshold scale.
        TextView strength = (TextView) foundReaders().getAdapter().getView(0, null, foundReaders())
                .findViewById(R.id.readerSignalStrength);
        // The row shows the signal on the threshold scale, so -60 appears as 30 rather than the
        // raw RSSI.
        assertEquals("30", strength.getText().toString());
        tap();

        link.send(reader.locationId());
        assertArrayEquals(OK, link.received());
        // The card request arrives in two notifications.
        byte[] frame = BleReaderLink.frame(reader.cardRequest());
        // The frame is split after byte 7, so the app must join two notifications before it can
        // parse the card request.
        link.notify(java.util.Arrays.copyOf(frame, 7));
        link.notify(java.util.Arrays.copyOfRange(frame, 7, frame.length));
        assertArrayEquals(new int[]{4321, 123456}, reader.readCard(link.received()));
        link.send(reader.cardConfirmation());

        // On success the app shows the toast, closes the link and hides its progress dialog.
        assertToast("ID sent");
        assertTrue(link.isClosed());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusalsAndFailuresEndTheExchangeWithTheirToast() {
        tap();
        // The name "Back door" has no stored credential, so the app refuses at the first step.
        link.send(new DoorReader("Back door", new byte[16]).locationId());
        assertToast("No credential for this location");

        tap();
        link.send(reader.locationId());
        // A card request built with a replaced key no longer matches the stored credential, so the
        // reader's side is refused.
        link.send(reader.withKey(new byte[16]).cardRequest());
        assertToast("The reader refused the key");

        tap();
        // Raw notifications the app cannot use end the exchange with the general failure toast.
        link.notify(new byte[]{2, 0, 1, 1, -2});
        assertToast("Sending the ID failed");

        tap();
        link.notify(new byte[]{2, -2, 1, 1, 0});
        assertToast("Sending the ID failed");
        assertTrue(link.isClosed());

        tap();
        // Losing the connection mid-exchange ends with the same failure toast.
        link.drop();
        assertToast("Sending the ID failed");
        // Each of the five taps opened a new connection on the same link.
        assertEquals(5, link.connectionCount());
    }

    @Test
    public void forceScanChangedDuringAScanListsEachReaderOnce() {
        // Starts a scan by hand, so the preference change below lands while that scan is running.
        activity.findViewById(R.id.fab).performClick();
        Bench.settle();
        link.advertise(-60);
        Bench.settle();
        // Written with commit rather than apply, so the change is stored before the next settle.
        Bench.app().getSharedPreferences("PORTER_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_force_scan_enabled", true).commit();
        Bench.settle();
        link.advertise(-60);
        Bench.advance(600);
        // The reader advertised both before and after the change, yet it must be listed only once.
        assertEquals(1, foundReaders().getAdapter().getCount());
    }

    private void enterPin(String pin) {
        link.send(reader.locationId());
        link.send(reader.cardRequest());
        // The insert request makes the app answer OK and open BlePinActivity for a result.
        link.send(reader.pinRequest(DoorReader.PIN_INSERT));
        assertArrayEquals(OK, link.received());

        // Robolectric only records the start, so the test builds the PIN screen from that same
        // intent and hands its result back itself.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity pinScreen = Robolectric.buildActivity(BlePinActivity.class, request).setup().get();
        assertEquals("PIN for Main door", ((TextView) pinScreen.findViewById(R.id.textBanner)).getText().toString());
        ((EditText) pinScreen.findViewById(R.id.editPin)).setText(pin);
        ((Button) pinScreen.findViewById(R.id.buttonOk)).performClick();
        shadowOf(activity).receiveResult(request, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());

        link.send(reader.pinRequest(DoorReader.PIN_SEND));
        // The typed text reaches the reader as a number, so "4321" reads back as 4321.
        assertEquals(Integer.parseInt(pin), reader.readPin(link.received()));
    }

    @Test
    public void pinRequestOpensThePinScreenAndTheTypedPinReachesTheReader() {
        tap();
        enterPin("4321");
        link.send(reader.pinAccepted());
        assertToast("PIN accepted");

        tap();
        enterPin("1111");
        // The reader's reply decides the toast; the wrong PIN 1111 only makes the case realistic.
        link.send(reader.pinRefused());
        assertToast("Wrong PIN");
    }

    @Test
    public void cancellingTheProgressDialogEndsTheExchange() {
        tap();
        link.send(reader.locationId());
        // Cancelling while the exchange is waiting must close the link.
        ShadowDialog.getLatestDialog().cancel();
        Bench.settle();
        assertTrue(link.isClosed());

        tap();
        // A second connection proves the cancelled exchange does not block a new tap.
        assertEquals(2, link.connectionCount());
    }
}
