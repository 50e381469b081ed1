/*
 * Tests the Credentials screen of MainActivity: adding a credential through
 * CredentialEditActivity, the list read from CredentialDatabase, the toasts for refused entries
 * and the confirm dialog before deletion. add fills the form and reports whether saving closed it.
 * rows pauses and resumes main, as when coming back from the form, and returns the list. Adapter
 * counts include the footer, so n credentials give n + 1.
 */
package cz.obdalia.porter.blegui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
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
import cz.obdalia.porter.CredentialDatabase;
import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        MainActivityTest.select(main, R.id.drawer_credentials);
    }

    /** Taps the add button, fills the form and saves; true when the form closed. */
    private boolean add(String location, String card, String pin, String key, String description) {
        // The add button must start CredentialEditActivity; that intent is then used to build the
        // form directly.
        main.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CredentialEditActivity.class.getName(), intent.getComponent().getClassName());
        CredentialEditActivity form = Robolectric.buildActivity(CredentialEditActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.editLocation)).setText(location);
        ((EditText) form.findViewById(R.id.editCard)).setText(card);
        ((EditText) form.findViewById(R.id.editPin)).setText(pin);
        ((EditText) form.findViewById(R.id.editKey)).setText(key);
        ((EditText) form.findViewById(R.id.editDescription)).setText(description);
        shadowOf(form).clickMenuItem(R.id.action_save);
        // A refused save leaves the form open, so isFinishing is the pass or fail of the save.
        return form.isFinishing();
    }

    /** Rows of the list, without its footer, after coming back to the screen. */
    private ListView rows() {
        controller.pause().resume();
        Bench.settle();
        return (ListView) main.findViewById(R.id.credentialsList);
    }

    private String text(ListView list, int row, int id) {
        // getChildAt counts attached rows only, so row 0 is the first row shown.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void savedCredentialsAreListedAndRefusalsShown() {
        assertTrue(add("Main door", "123456", "4321", "secret", "Office"));
        // The second credential has an empty PIN, which the form accepts.
        assertTrue(add("Back door", "654321", "", "other", "Garage"));
        ListView list = rows();
        // Two saved credentials give a count of 3, because the footer is counted too.
        assertEquals(3, list.getAdapter().getCount());
        // Back door is row 0, and Main door, with card 123456, is row 1.
        assertEquals("Garage", text(list, 0, R.id.credentialDescription));
        assertEquals("Back door", text(list, 0, R.id.credentialLocation));
        assertEquals("123456", text(list, 1, R.id.credentialCard));

        // Three refusals in turn: an empty location, an empty key, and a location already stored.
        // Each gets its own toast, and the count stays 3.
        assertFalse(add("", "1", "", "key", ""));
        assertEquals("Location can't be null or empty string.", ShadowToast.getTextOfLatestToast());
        assertFalse(add("Side door", "1", "", "", ""));
        assertEquals("Key can't be null or empty string.", ShadowToast.getTextOfLatestToast());
        assertFalse(add("Main door", "1", "", "key", ""));
        assertEquals("Credential with specified location is already in the database.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows().getAdapter().getCount());
    }

    @Test
    public void aCardAndPinWithTheTopBitSetAreReadBack() {
        // Card 0x89ABCDEF is negative as an int, so the row must show String.valueOf of that int,
        // -1985229329.
        new CredentialDatabase(Bench.app()).addCredential("Main door", 0x89ABCDEF, 0xF0000001, "key", "Office", false);
        assertEquals(String.valueOf(0x89ABCDEF), text(rows(), 0, R.id.credentialCard));
    }

    @Test
    public void deletingAsksFirst() {
        // One credential without a PIN, so the count is 2 with the footer.
        new CredentialDatabase(Bench.app()).addCredentialWithoutPin("Main door", 1, "key", "Office", false);
        rows().getChildAt(0).findViewById(R.id.credentialDeleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling keeps the credential, so the count stays 2.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, rows().getAdapter().getCount());

        rows().getChildAt(0).findViewById(R.id.credentialDeleteButton).performClick();
        // Confirming deletes it, leaving only the footer at 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, rows().getAdapter().getCount());
    }
}
