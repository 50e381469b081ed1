/*
 * Emulates a contactless card through Android host card emulation and hands a stored credential to
 * a reader over a per-session command exchange. processCommandApdu runs a state machine on
 * selected and locationSelected. First comes a Select Application command, then a location ID that
 * picks a Credential from the CredentialDatabase. After that, protocol messages go to a
 * PatronCommunicator, and the state it returns decides the reply and which overridable hook runs.
 * Any ApduException ends the session and its status word becomes the reply, while prefListener,
 * registered in onCreate and removed in onDestroy, keeps hceEnabled current.
 */
package cz.obdalia.porter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cz.obdalia.ByteUtils;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CardEmulationService extends HostApduService {

    /**
     * Expected CLA, INS, P1 and P2 of every command after selection; parseCommand rejects any
     * other header.
     */
    private static final byte[] COMMAND_HEADER = { 0x00, (byte)0x87, 0x00, 0x00 };

    private static final byte[] STATUS_OK = { (byte)0x90, 0x00 };
    private static final byte[] STATUS_WRONG_DATA = { 0x6a, (byte)0x80 };
    private static final byte[] STATUS_ERROR = { 0x6f, 0x00 };
    private static final byte[] STATUS_CONDITIONS_NOT_SATISFIED = { 0x69, (byte)0x85 };
    private static final byte[] STATUS_INCORRECT_DATA = { 0x69, (byte)0x88 };

    /**
     * Follows the preference but is read only when a session starts, so a change takes effect at
     * the next Select command.
     */
    private boolean hceEnabled;
    /**
     * Snapshot of hceEnabled for the current session; when false, errors are not reported through
     * notifyStatus and onSessionEnded is skipped.
     */
    private boolean hceActive = true;

    /**
     * True once a Select command has been accepted; cleared when a session ends by completion,
     * error or deactivation.
     */
    private boolean selected = false;

    /**
     * True once a location ID has matched a credential and communicator holds that credential.
     */
    private boolean locationSelected = false;

    /**
     * Opened lazily on the first location lookup and closed in onDestroy.
     */
    private CredentialDatabase database = null;

    private PatronCommunicator communicator = null;

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("ima_porter_hce_enabled".equals(key))
                hceEnabled = isHceEnabled(CardEmulationService.this);
        }
    };

    /**
     * Fields of a command after parseCommand: the code echoed in the reply and the message bytes.
     */
    private class ApduPayload {
        byte code;
        byte[] data;
    }


    /**
     * Expects 00 87 00 00, a length byte, a 7C tag, a tag length of at least 2, the code, a
     * message length and the message. For example, 00 87 00 00 0C 7C 0A 01 08 followed by eight
     * bytes yields code 01 with those eight bytes as data. Any shortfall raises
     * STATUS_INCORRECT_DATA.
     */
    private ApduPayload parseCommand(byte[] command) throws ApduException {
        if (command.length < 5 || command.length < command[4] + 5)
            throw new ApduException(STATUS_INCORRECT_DATA);

        if (!ByteUtils.rangeEquals(command, COMMAND_HEADER,0, COMMAND_HEADER.length))
            throw new ApduException(STATUS_INCORRECT_DATA);

        if (command[4] < 4 || command.length < 9)
            throw new ApduException(STATUS_INCORRECT_DATA);

        if (command[5] != 0x7c || command[6] < 2)
            throw new ApduException(STATUS_INCORRECT_DATA);

        ApduPayload payload = new ApduPayload();
        payload.code = command[7];
        int msgLen = command[8];
        // The length byte is signed in Java; adding 256 maps, for example, -1 to 255.
        if (msgLen < 0)
            msgLen += 256;

        if (command.length < 9 + msgLen)
            throw new ApduException(STATUS_INCORRECT_DATA);

        payload.data = Arrays.copyOfRange(command, 9, 9 + msgLen);
        return payload;
    }

    public static boolean isHceEnabled(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("ima_porter_hce_enabled", true);
    }

    /**
     * Wraps data as 7C, data length plus 2, code, data length, the data, then 90 00. Sixteen bytes
     * with code 01 give 7C 12 01 10, the data and 90 00, 22 bytes in all. The 250-byte limit keeps
     * the length plus 2 within one byte.
     */
    private byte[] buildResponse(byte code, byte[] data) {
        if (data == null)
            throw new IllegalArgumentException("Data can't be null.");

        if (data.length > 250)
            throw new IllegalArgumentException("Response data too long.");

        byte[] response = new byte[4 + data.length + 2];
        response[0] = 0x7c;
        response[1] = (byte)(data.length + 2);
        response[2] = code;
        response[3] = (byte)data.length;
        System.arraycopy(data, 0, response, 4, data.length);
        response[response.length - 2] = (byte)0x90;
        response[response.length - 1] = 0;
        return response;
    }


    /**
     * Override this method to handle patron transfer operation.
     *
     * @param status Transfer status.
     */
    public void notifyStatus(TransferStatus status) {

    }


    /**
     * Override this method to prompt the operator for card PIN.
     *
     * @param location Name of the location for which PIN is requested.
     */
    public void promptPin(String location) {

    }


    /**
     * Override this method to send operator feedback about the result of transferring
     * PIN to the patron.
     *
     * @param result Result of PIN transfer.
     */
    public void onPinResult(boolean result) {

    }


    /**
     * Called by the service to get PIN of the patron to transfer.
     *
     * @param location Name of the location for which PIN is requested.
     */
    public int getPin(String location) {
        // Returns 0 unless overridden; the value is encoded as the PIN in the command built for a
        // PIN send request.
        return 0;
    }


    /**
     * Override this method to detect when the session is started. This method is
     * called upon initial selection via a 'Select Application' APDU.
     */
    public void onSessionStarted() {

    }


    /**
     * Override this method to detect when the session ends. This method is called
     * when the service is deactivated.
     */
    public void onSessionEnded() {

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Reads the preference once here; later changes arrive through prefListener.
        hceEnabled = isHceEnabled(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public final void onDeactivated(int reason) {
        // Clears the session so the next command must be a Select again; locationSelected is reset
        // when that Select is accepted.
        selected = false;
        communicator = null;

        // A session started while disabled never called onSessionStarted, so it gets no end
        // callback either.
        if (hceActive)
            onSessionEnded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(prefListener);

        // Closes the database only if a location lookup opened it.
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public final byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] response;

        // A null command gets an empty reply without touching session state.
        if (commandApdu == null)
            response = new byte[0];
        else
            try {
                if (!selected) {
                    // Takes the setting at the start of each session so it cannot change midway.
                    hceActive = hceEnabled;

                    if (!hceActive)
                        throw new ApduException(STATUS_CONDITIONS_NOT_SATISFIED);

                    // Expected "Select Application" command

                    if (commandApdu.length < 4)
                        throw new ApduException(STATUS_ERROR);

                    // Only CLA 00 and INS A4 are checked; the rest of the Select command is
                    // accepted as is.
                    if (commandApdu[0] != 0x00 || commandApdu[1] != (byte)0xA4)
                        throw new ApduException(STATUS_ERROR);

                    selected = true;
                    // Resets any location left over from an earlier session that ended by
                    // deactivation.
                    locationSelected = false;

                    onSessionStarted();

                    response = STATUS_OK;
                }
                else {
                    ApduPayload payload = parseCommand(commandApdu);

                    if (!locationSelected) {
                        // Data shorter than eight bytes cannot hold a location ID; the whole data
                        // is looked up, so it must equal the stored ID exactly.
                        if (payload.data.length < 8)
                            throw new ApduException(STATUS_INCORRECT_DATA);

                        if (database == null)
                            database = new CredentialDatabase(this);

                        Credential credential = database.findByLocId(payload.data);
                        if (credential == null)
                            throw new ApduException(STATUS_WRONG_DATA, TransferStatus.ERROR_UNKNOWN_LOCATION);

                        // A new communicator per location starts with no lock ID, so the first
                        // protocol message must be a card request.
                        communicator = new PatronCommunicator(credential);
                        locationSelected = true;
                        response = STATUS_OK;
                    }
                    else {
                        try {
                            PatronCommunicator.ProtocolState state = communicator.processMessage(payload.data);

                            // For CARD_SENT, PIN_INSERT_REQUEST, PIN_OK and PIN_BAD this raw 90 00
                            // is the reply; SENDING_CARD wraps it first and PIN_SEND_REQUEST
                            // replaces it.
                            response = communicator.getResponse();
                            switch (state) {
                                case SENDING_CARD:
                                    response = buildResponse(payload.code, response);
                                    break;

                                case CARD_SENT:
                                    locationSelected = false;
                                    selected = false;
                                    notifyStatus(TransferStatus.OK);
                                    break;

                                // The session stays open so the patron can follow with a PIN send
                                // request.
                                case PIN_INSERT_REQUEST:
                                    promptPin(communicator.getCredential().getLocation());
                                    break;

                                case PIN_SEND_REQUEST:
                                    // The PIN is taken from getPin at this moment and encoded with
                                    // the request ID the patron just sent.
                                    response = buildResponse(payload.code,
                                            communicator.buildPinCommand(getPin(communicator.getCredential().getLocation())));
                                    break;

                                case PIN_OK:
                                    locationSelected = false;
                                    selected = false;
                                    onPinResult(true);
                                    break;

                                case PIN_BAD:
                                    locationSelected = false;
                                    selected = false;
                                    onPinResult(false);
                                    break;

                                default:
                                    throw new ApduException(STATUS_ERROR);
                            }
                        }
                        catch (PatronCommunicator.BadKeyException e) {
                            // Reports ERROR_WRONG_KEY; this catch has to stay ahead of the
                            // ProtocolException one because BadKeyException extends it.
                            throw new ApduException(STATUS_ERROR, TransferStatus.ERROR_WRONG_KEY);
                        }
                        catch (PatronCommunicator.ProtocolException e) {
                            throw new ApduException(STATUS_ERROR);
                        }
                    }
                }
            }
            catch (ApduException e) {
                // Ending the session on any error means the reader must send Select again to
                // retry.
                if (hceActive) {
                    locationSelected = false;
                    selected = false;
                    notifyStatus(e.getStatus());
                }
                // The reply is the exception's status word alone, with no data.
                response = e.getStatusWord();
            }

        return response;
    }
}
