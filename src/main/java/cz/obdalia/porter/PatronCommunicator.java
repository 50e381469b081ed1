/*
 * Runs the encrypted message exchange with the patron for one credential and is called by the card
 * emulation service once per incoming message. processMessage decrypts each 16- or 8-byte message
 * with Triple DES keyed from the credential, checks it and returns a ProtocolState, leaving the
 * reply for getResponse. A card request must come first, because it stores the lock ID that later
 * confirmations are checked against. After a PIN request, buildPinCommand uses the stored request
 * ID to encode a PIN.
 */
package cz.obdalia.porter;

import android.util.Log;

import cz.obdalia.ByteUtils;

import java.nio.ByteBuffer;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

class PatronCommunicator {

    /**
     * When true, log writes each message and error to the debug log.
     */
    private static boolean loggingEnabled = true;

    class ProtocolException extends Exception {
        public ProtocolException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Raised when a card request decrypts but fails its zero check, so the service can report a
     * wrong key.
     */
    class BadKeyException extends ProtocolException {
        public BadKeyException(String msg)
        {
            super(msg);
        }
    }


    private static final byte[] STATUS_OK_BYTES = { (byte)0x90, 0 };

    /**
     * Bytes 8 to 11 of the last card request; null until one arrives, and cleared after a message
     * of bad length.
     */
    private byte[] lockId;

    private byte[] response;

    /**
     * Request ID from the latest PIN request; cleared at the start of every processMessage, so
     * buildPinCommand must follow the PIN_SEND_REQUEST call directly.
     */
    private byte[] pinRequestId;

    private Credential credential;


    PatronCommunicator(Credential credential) {
        this.credential = credential;
    }


    /**
     * Returns its argument so calls can supply exception messages inline.
     */
    private String log(String msg) {
        if (loggingEnabled)
            Log.d(PatronCommunicator.class.getSimpleName(), msg);
        return msg;
    }


    /**
     * DESede in CBC mode without padding, so input must be a multiple of eight bytes. The 24-byte
     * key is the 16 credential key bytes followed by their first eight again. Any failure,
     * including a short key, is logged and returns null.
     */
    private byte[] decrypt(byte[] data) {
        byte[] ret = null;
        try {
            Cipher cipher = Cipher.getInstance("DESEDE/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESEDE");

            byte pass[] = new byte[24];
            System.arraycopy(credential.getPass(), 0, pass, 0, 16);
            System.arraycopy(credential.getPass(), 0, pass, 16, 8);

            DESedeKeySpec keySpec = new DESedeKeySpec(pass);
            Key key = factory.generateSecret(keySpec);

            IvParameterSpec initializationVector = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, key, initializationVector);
            ret = cipher.doFinal(data);
        }
        catch (Exception e) {
            log("Error in decrypt(): " + e.toString() + "\n" + e.getMessage());
        }
        return ret;
    }

    ProtocolState processMessage(byte[] message) throws ProtocolException {
        ProtocolState state;
        log("Received: " + ByteUtils.toHex(message));
        response = null;
        pinRequestId = null;

        if (message.length == 16) {
            byte[] plain = decrypt(message);
            if (plain == null || plain.length < 16)
                throw new ProtocolException(log("Error decrypting message"));

            log("Plain: " + ByteUtils.toHex(plain));

            // Bytes 12 to 15 must be zero; with a wrong key they decrypt to other values, so a
            // mismatch is reported as BadKeyException.
            boolean zeroes = true;
            for (int i = 12; i < 16; i++)
                if (plain[i] != 0) {
                    zeroes = false;
                }
            if (!zeroes)
                throw new BadKeyException(log("Wrong response or bad key"));

            log("Got card request");

            lockId = new byte[4];
            System.arraycopy(plain, 8, lockId, 0, lockId.length);

            // Builds the reply block from bytes 1 to 7 of the request, then byte 0, then PIN and
            // card number as big-endian ints. A request starting 01 02 03 04 05 06 07 08 gives 02
            // 03 04 05 06 07 08 01 as the first eight bytes.
            byte[] plainResponse = new byte[16];
            System.arraycopy(plain, 1, plainResponse, 0, 7);
            plainResponse[7] = plain[0];
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putInt(credential.getPin());
            buffer.putInt(credential.getCard());
            System.arraycopy(buffer.array(), 0, plainResponse, 8, 8);

            // The block goes through the same cipher operation before being sent.
            response = decrypt(plainResponse);

            state = ProtocolState.SENDING_CARD;
        }
        else if (message.length == 8) {
            byte[] plain = decrypt(message);

            if (plain == null)
                throw new ProtocolException(log("Error decrypting message"));

            log("Plain: " + ByteUtils.toHex(plain));

            // Eight-byte messages are valid only after a card request has set lockId.
            if (lockId == null)
                throw new ProtocolException(log("Expecting card request but got another message"));

            // Byte 4 selects the message type, and bytes 5 to 7 must match that type's fixed
            // pattern.
            switch (plain[4]) {
                case (byte)0x53: // PIN send request
                    if (plain[5] == 0 && plain[6] == 0 && plain[7] == 0) {
                        log("Received PIN send request");
                        pinRequestId = Arrays.copyOfRange(plain, 0, 4);
                        // No reply yet; the service builds it with buildPinCommand.
                        response = null;
                        state = ProtocolState.PIN_SEND_REQUEST;
                    }
                    else
                        throw new ProtocolException(log("Errornous PIN send request"));
                    break;

                case (byte)0x57: // PIN insert request
                    if (plain[5] == 0 && plain[6] == 0 && plain[7] == 0) {
                        log("Received PIN insert request");
                        pinRequestId = Arrays.copyOfRange(plain, 0, 4);
                        response = STATUS_OK_BYTES;
                        state = ProtocolState.PIN_INSERT_REQUEST;
                    }
                    else
                        throw new ProtocolException(log("Errornous confirmation"));
                    break;

                case (byte)0x90: // confirmation
                    if (plain[6] != 0 || plain[7] != 0)
                        throw new ProtocolException(log("Errornous confirmation"));

                    // Bytes 0 to 3 must repeat the lock ID from the card request.
                    for (int i = 0; i < 4; i++)
                        if (lockId[i] != plain[i])
                            throw new ProtocolException(log("Incorrect lock ID in confirmation"));

                    // Byte 5 tells what was confirmed: 0 the card number, 1 the PIN.
                    switch (plain[5]) {
                        case 0:
                            log("Received card number confirmation");
                            state = ProtocolState.CARD_SENT;
                            break;

                        case 1:
                            log("Received PIN ok confirmation");
                            state = ProtocolState.PIN_OK;
                            break;

                        default:
                            throw new ProtocolException(log("Errornous confirmation"));

                    }
                    response = STATUS_OK_BYTES;
                    break;

                case (byte)0x69: // error
                    if (plain[5] == (byte)0x82 && plain[6] == 0 && plain[7] == 0) {
                        for (int i = 0; i < 4; i++)
                            if (lockId[i] != plain[i])
                                throw new ProtocolException(log("Incorrect lock ID in confirmation"));

                        log("Received bad PIN confirmation");
                        response = STATUS_OK_BYTES;
                        state = ProtocolState.PIN_BAD;
                    }
                    else {
                        throw new ProtocolException(log("Errornous bad PIN confirmation"));
                    }
                    break;

                default:
                    throw new ProtocolException(log("Unknown command"));
            }
        }
        else {
            // Clears lockId so any later eight-byte message is rejected until a new card request
            // arrives.
            lockId = null;
            throw new ProtocolException(log("Wrong response length: " + String.valueOf(message.length)));
        }
        return state;
    }

    byte[] getResponse() {
        return response;
    }

    /**
     * Encodes bytes 1 to 3 of the request ID, then byte 0, then the PIN big-endian, and passes the
     * block through the cipher. ID 0A 0B 0C 0D with PIN 1234 gives 0B 0C 0D 0A 00 00 04 D2. Needs
     * pinRequestId from the preceding PIN request.
     */
    byte[] buildPinCommand(int pin) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(pinRequestId, 1, 3);
        buffer.put(pinRequestId[0]);
        buffer.putInt(pin);
        return decrypt(buffer.array());
    }

    Credential getCredential() {
        return credential;
    }

    /**
     * States returned by processMessage; the service maps each one to a reply and a callback.
     */
    enum ProtocolState {

        SENDING_CARD, CARD_SENT, PIN_INSERT_REQUEST, PIN_SEND_REQUEST, PIN_OK, PIN_BAD;

    }
}
