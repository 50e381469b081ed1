/*
 * A PIN entry screen for a caller that waits for its result: the typed digits are parsed as a
 * base-10 int and returned in the result intent, and either button closes the screen.
 */
package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.obdalia.porter.secamcctv.R;

/**
 * Asks for the PIN a BLE reader requests. OK returns the typed PIN as int extra RESULT_PIN with
 * RESULT_OK; Cancel, back or an empty PIN return RESULT_CANCELED.
 */
public class BlePinActivity extends Activity {

    private EditText pinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_pin);
        TextView bannerView = (TextView) findViewById(R.id.textBanner);
        pinEdit = (EditText) findViewById(R.id.editPin);
        // The banner is the resource text followed directly by the location string passed in the
        // "PIN_FOR_LOCATION" extra.
        bannerView.setText(getText(R.string.enter_pin_banner) + getIntent().getStringExtra("PIN_FOR_LOCATION"));

        findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pinStr = pinEdit.getText().toString();
                // When setResult is skipped, the activity finishes with Android's default
                // RESULT_CANCELED, which is how an empty PIN becomes a cancel.
                if (pinStr.length() > 0) {
                    // Leading zeros are lost in parsing, e.g. "0123" returns 123.
                    setResult(RESULT_OK, new Intent().putExtra("RESULT_PIN", Integer.parseInt(pinStr, 10)));
                }
                finish();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
