/*
 * On Save, reads five text fields, parses the numbers and calls one of two CredentialDatabase add
 * methods depending on whether a PIN was typed. The database is opened in onCreate and closed in
 * onDestroy, and the options menu drives the save.
 */
package cz.obdalia.porter.blegui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import cz.obdalia.porter.CredentialDatabase;
import cz.obdalia.porter.secamcctv.R;

/**
 * Form for a new credential: location, card number, PIN (empty means none), key and description.
 * Save stores it and closes the screen; a refusal is shown and the screen stays open.
 */
public class CredentialEditActivity extends android.support.v7.app.AppCompatActivity {

    private EditText locationEdit;

    private EditText cardEdit;

    private EditText pinEdit;

    private EditText keyEdit;

    private EditText descriptionEdit;

    private CredentialDatabase credentialStore;

    /**
     * Stores the form as a new credential. Returns false, after a toast, when it is refused.
     */
    public boolean saveCredential() {
        // Location, PIN and description are trimmed, but the key is taken exactly as typed, spaces
        // included.
        String location = locationEdit.getText().toString().trim();
        String pin = pinEdit.getText().toString().trim();
        String key = keyEdit.getText().toString();
        String description = descriptionEdit.getText().toString().trim();

        boolean result = false;
        try {
            // The card is parsed first, so a non-numeric card fails before any store call; " 42 "
            // becomes 42 after the trim.
            int card = Integer.parseInt(cardEdit.getText().toString().trim(), 10);
            // A PIN field holding only spaces is empty after the trim and is saved without a PIN.
            if (pin.isEmpty()) {
                result = credentialStore.addCredentialWithoutPin(location, card, key, description, false);
            } else {
                result = credentialStore.addCredential(location, card, Integer.parseInt(pin, 10), key, description, false);
            }
            if (!result) {
                Toast.makeText(this, R.string.errorCredentialNotSaved, Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.errorInvalidNumber, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // result starts false, so any caught exception also reports a refusal and keeps the screen
        // open.
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_credential_edit);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        locationEdit = (EditText) findViewById(R.id.editLocation);
        cardEdit = (EditText) findViewById(R.id.editCard);
        pinEdit = (EditText) findViewById(R.id.editPin);
        keyEdit = (EditText) findViewById(R.id.editKey);
        descriptionEdit = (EditText) findViewById(R.id.editDescription);

        // The store stays open for the activity's lifetime and is released in onDestroy.
        credentialStore = new CredentialDatabase(this.getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.only_save_action, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (credentialStore != null) {
            credentialStore.close();
            // Cleared so that a second onDestroy cannot close it twice.
            credentialStore = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            if (saveCredential()) {
                this.finish();
            }
            // The item is consumed even when the save was refused, so the form stays open with its
            // input intact.
            return true;
        }
        // Other items, including the toolbar's navigation button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
