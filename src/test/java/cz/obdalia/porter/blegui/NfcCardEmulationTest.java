/*
 * Plays an NFC door reader against NfcHceService, calling processCommandApdu directly with APDUs
 * built here and messages built and checked by DoorReader. A session is SELECT, then the location
 * id, then encrypted card or PIN exchanges. Each test first stores the Main door credential, so
 * the reader's key comes from that same stored credential. The tests cover the card path, each
 * refusal's status word and toast, and a PIN prompt answered in NfcPinActivity.
 */
package cz.obdalia.porter.blegui;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cz.obdalia.porter.Bench;
import cz.obdalia.porter.CredentialDatabase;
import cz.obdalia.porter.DoorReader;
import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An NFC reader, played by the test, talks to the app's card emulation service. */
@RunWith(RobolectricTestRunner.class)
public class NfcCardEmulationTest {

    /**
     * The 90 00 status word that successful responses end with.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /**
     * A SELECT command whose Lc of 8 covers the name bytes after it.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
            (byte) 0xF0, 0x50, 0x4F, 0x52, 0x54, 0x45, 0x52, 0x01};

    private NfcHceService service;
    private DoorReader reader;

    @Before
    public void setUp() {
        new CredentialDatabase(Bench.app()).addCredential("Main door", 123456, 4321, "secret", "Office", false);
        service = Robolectric.buildService(NfcHceService.class).create().get();
        reader = DoorReader.forStoredCredential(Bench.app(), "Main door");
    }

    private byte[] apdu(byte[] command) {
        return service.processCommandApdu(command, null);
    }

    /** The reader's message in a command APDU: header, Lc, tag 7C, length, code, message. */
    private byte[] send(byte[] message) {
        // The lengths nest. For an 8-byte message the inner length is 10, adding the code and
        // length bytes, and Lc is 12, adding the tag and its length.
        return apdu(DoorReader.concat(new byte[]{0x00, (byte) 0x87, 0x00, 0x00, (byte) (message.length + 4),
                0x7C, (byte) (message.length + 2), 0x01, (byte) message.length}, message));
    }

    /** The message of a response: tag 7C, length, code, length, message, 90 00. */
    private static byte[] message(byte[] response) {
        assertArrayEquals(OK, Arrays.copyOfRange(response, response.length - 2, response.length));
        // Skips the four leading bytes and drops the status word, leaving only the message.
        return Arrays.copyOfRange(response, 4, response.length - 2);
    }

    private void selectLocation() {
        // SELECT and then the location id, each answered with 90 00, must come before any card or
        // PIN exchange.
        assertArrayEquals(OK, apdu(SELECT));
        assertArrayEquals(OK, send(reader.locationId()));
    }

    @Test
    public void aReaderGetsTheCardOfTheCredentialStoredForItsLocation() {
        selectLocation();
        // The card request's answer decrypts to the rotated challenge, then PIN 4321 and card
        // 123456. readCard returns the PIN first.
        assertArrayEquals(new int[]{4321, 123456}, reader.readCard(message(send(reader.cardRequest()))));
        assertArrayEquals(OK, send(reader.cardConfirmation()));
        assertEquals("ID sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsAnswerWithTheirStatusWord() {
        apdu(SELECT);
        // Back door has no stored credential, so its location id is answered with 6A 80.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x80}, send(new DoorReader("Back door", new byte[16]).locationId()));
        assertEquals("No credential for this location", ShadowToast.getTextOfLatestToast());

        selectLocation();
        // A card request encrypted under a key other than the stored one is answered with 6F 00.
        assertArrayEquals(new byte[]{0x6F, 0x00}, send(reader.withKey(new byte[16]).cardRequest()));
        assertEquals("The reader refused the key", ShadowToast.getTextOfLatestToast());

        apdu(SELECT);
        // Instruction 86 rather than the 87 that send uses, with a zero-length message, gives 69
        // 88.
        assertArrayEquals(new byte[]{0x69, (byte) 0x88}, apdu(new byte[]{0x00, (byte) 0x86, 0x00, 0x00, 0x04, 0x7C, 0x02, 0x01, 0x00}));
        assertEquals("Sending the ID failed", ShadowToast.getTextOfLatestToast());

        // With ima_porter_hce_enabled set to false, even SELECT is refused with 69 85.
        PreferenceManager.getDefaultSharedPreferences(Bench.app()).edit().putBoolean("ima_porter_hce_enabled", false).commit();
        assertArrayEquals(new byte[]{0x69, (byte) 0x85}, apdu(SELECT));
    }

    @Test
    public void aPinRequestPromptsForThePinAndTheTypedPinReachesTheReader() {
        selectLocation();
        // The card request must come before the PIN request; its answer is not checked here.
        send(reader.cardRequest());
        assertArrayEquals(OK, send(reader.pinRequest(DoorReader.PIN_INSERT)));

        // The PIN request makes the service start a screen carrying the location in
        // PIN_FOR_LOCATION, which is then built as NfcPinActivity.
        Intent prompt = shadowOf(service).getNextStartedActivity();
        assertEquals("Main door", prompt.getStringExtra("PIN_FOR_LOCATION"));
        NfcPinActivity pinScreen = Robolectric.buildActivity(NfcPinActivity.class, prompt).setup().get();
        ((EditText) pinScreen.findViewById(R.id.editPin)).setText("4321");

        // The PIN typed on the screen, 4321, must come back in the phone's encrypted PIN command.
        assertEquals(4321, reader.readPin(message(send(reader.pinRequest(DoorReader.PIN_SEND)))));
        assertArrayEquals(OK, send(reader.pinAccepted()));
        assertEquals("PIN accepted", ShadowToast.getTextOfLatestToast());
    }
}
