/*
 * Connects the card emulation base class to the user interface. It maps transfer outcomes and PIN
 * results to short toasts, and asks for a PIN by launching NfcPinActivity. The PIN is then read
 * back through a static IdLookup provider that the activity registers while it is resumed; getPin
 * returns 0 when no provider is set. Every access to that provider goes through synchronized
 * static methods, so registration, clearing and reading share the class lock.
 */
package cz.obdalia.porter.blegui;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cz.obdalia.porter.CardEmulationService;
import cz.obdalia.porter.TransferStatus;
import cz.obdalia.porter.secamcctv.R;

/**
 * Service used for responding to NFC requests using
 * Host-based Card Emulation.
 */
public class NfcHceService extends CardEmulationService {

    @Override
    public void notifyStatus(TransferStatus status) {
        Log.d(TAG, "onIdentifierSent: " + status);

        int resId;

        // switch to appropriate resource
        switch (status) {
            case OK:
                resId = R.string.toast_sending_id_success;
                break;
            case ERROR_UNKNOWN_LOCATION:
                resId = R.string.toast_unknown_system_id;
                break;
            case ERROR_WRONG_KEY:
                resId = R.string.toast_wrong_porter_key;
                break;
            // Any status not listed above falls back to the generic failure message.
            default:
                resId = R.string.toast_sending_id_failed;
                break;
        }

        // show toast
        showToast(resId);
    }

    @Override
    public void promptPin(String location) {
        // start activity to get PIN from user
        Intent i = new Intent(this, NfcPinActivity.class);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP lets a PIN
        // screen already on top receive the new location through onNewIntent instead of opening a
        // second one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("PIN_FOR_LOCATION", location);
        startActivity(i);
    }

    @Override
    public void onPinResult(boolean ok) {
        showToast(ok ? R.string.toast_pin_ok : R.string.toast_pin_bad);
    }

    /**
     * Utility method for showing toast.
     *
     * @param resId - resource id of message which is supposed to be translated.
     */
    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getPin(String location) {
        IdLookup provider = getPinProvider();
        // Asks whichever provider is registered at this moment. NfcPinActivity's lookup also
        // closes that screen.
        return provider != null ? provider.lookup(location) : 0;
    }

    public synchronized static void setPinProvider(IdLookup provider) {
        if(provider == null) throw new IllegalArgumentException("PinProvider can't be null");
        pinProvider = provider;
    }

    public synchronized static void clearPinProvider(IdLookup provider) {
        // The provider is cleared only if the caller is the one registered, so a pausing activity
        // cannot remove a provider that a newer instance registered.
        if(pinProvider != null && pinProvider.equals(provider)) pinProvider = null;
    }

    private synchronized static IdLookup getPinProvider() {
        return pinProvider;
    }

    private static IdLookup pinProvider;

    private final static String TAG = NfcHceService.class.getSimpleName();
}
