/*
 * Collects a PIN for a location while a card emulation exchange waits for it. handleIntent reads
 * the location from each launching or new intent, clears the field and starts a 30-second
 * countdown that closes the screen. While resumed, the activity is registered as NfcHceService's
 * PIN provider. The service's lookup call returns the typed PIN only for the pending location, and
 * the screen closes after every lookup.
 */
package cz.obdalia.porter.blegui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.obdalia.porter.secamcctv.R;

public class NfcPinActivity extends Activity implements IdLookup {
    private TextView bannerView;
    private EditText pinEdit;
    private String pendingLocation;
    private CountDownTimer timeoutTimer;
    private ProgressBar timeoutBar;
    private TextView timeoutText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_pin);
        bannerView = (TextView) findViewById(R.id.textBanner);
        pinEdit = (EditText) findViewById(R.id.editPin);
        timeoutBar = (ProgressBar)findViewById(R.id.progressTimeout);
        timeoutText = (TextView)findViewById(R.id.textTimeout);
        timeoutBar.setMax(30);
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcHceService.setPinProvider(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String location = intent.getStringExtra("PIN_FOR_LOCATION");
        // An intent without the location extra keeps the current location and countdown.
        if(location != null) {
            pendingLocation = location;
            bannerView.setText(getText(R.string.enter_pin_banner) + pendingLocation);
            pinEdit.setText("");

            // set timeout
            timeoutBar.setProgress(30);
            timeoutText.setText(getText(R.string.pin_timeout_label).toString() + " 30s");
            // The previous timer is cancelled so that a new request restarts the countdown instead
            // of running two timers.
            if(timeoutTimer != null) timeoutTimer.cancel();
            timeoutTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Remaining seconds are truncated: 29,600 ms left shows as 29.
                    int progress = (int) (millisUntilFinished / 1000);
                    timeoutBar.setProgress(progress);
                    timeoutText.setText(getText(R.string.pin_timeout_label).toString() + " " + progress + "s");
                }

                @Override
                public void onFinish() {
                    finish();
                }
            }.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcHceService.clearPinProvider(this);
    }

    @Override
    public int lookup(String location) {
        // check locations
        String pinStr = pinEdit.getText().toString();
        int resultPin = 0;
        // A lookup for a different location, or with an empty field, returns 0.
        if(pendingLocation != null && pendingLocation.equals(location)) {
            if(pinStr.length() > 0) {
                // Integer.parseInt throws NumberFormatException for text that is not a base-10
                // int, for example more than ten digits.
                resultPin = Integer.parseInt(pinStr, 10);
            }
        }

        // Each screen answers a single lookup and then closes.
        finish();
        return resultPin;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels the countdown and closes it, so a PIN screen that is no
        // longer visible does not remain to answer later lookups.
        if(timeoutTimer != null) timeoutTimer.cancel();
        finish();
    }
}
