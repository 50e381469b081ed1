package cz.obdalia.porter;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;

/**
 * Plays a door reader's side of the card protocol (a device that is not here). The reader knows
 * its location and the card key; it encrypts with 3DES/CBC and a zero IV, the counterpart of what
 * the phone decrypts with.
 */
public class DoorReader {

    public static final byte PIN_INSERT = 0x57;
    public static final byte PIN_SEND = 0x53;

    private final String location;
    private final byte[] key;
    private final byte[] challenge = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    private final byte[] lockId = {0x0A, 0x0B, 0x0C, 0x0D};
    private final byte[] requestId = {0x21, 0x32, 0x43, 0x54};

    public DoorReader(String location, byte[] key) {
        this.location = location;
        this.key = key;
    }

    /** A reader for the location that holds the key of the credential stored for it. */
    public static DoorReader forStoredCredential(Context context, String location) {
        CredentialDatabase database = new CredentialDatabase(context);
        byte[] key = database.findByLocation(location).getPass();
        database.close();
        return new DoorReader(location, key);
    }

    /** The same reader with another key, as when the phone's key is wrong. */
    public DoorReader withKey(byte[] otherKey) {
        return new DoorReader(location, otherKey);
    }

    public byte[] locationId() {
        return Credential.hashLocation(location);
    }

    public byte[] cardRequest() {
        return encrypt(concat(challenge, lockId, new byte[4]));
    }

    /** Decrypts the phone's answer to the card request: {pin, card}. */
    public int[] readCard(byte[] answer) {
        ByteBuffer plain = ByteBuffer.wrap(encrypt(answer));
        byte[] echoed = new byte[8];
        plain.get(echoed);
        assertArrayEquals("challenge", concat(Arrays.copyOfRange(challenge, 1, 8), new byte[]{challenge[0]}), echoed);
        return new int[]{plain.getInt(), plain.getInt()};
    }

    public byte[] cardConfirmation() {
        return encrypt(concat(lockId, new byte[]{(byte) 0x90, 0, 0, 0}));
    }

    public byte[] pinRequest(byte type) {
        return encrypt(concat(requestId, new byte[]{type, 0, 0, 0}));
    }

    /** Decrypts the phone's PIN command and returns the PIN. */
    public int readPin(byte[] command) {
        ByteBuffer plain = ByteBuffer.wrap(encrypt(command));
        byte[] echoed = new byte[4];
        plain.get(echoed);
        assertArrayEquals("request id", new byte[]{requestId[1], requestId[2], requestId[3], requestId[0]}, echoed);
        return plain.getInt();
    }

    public byte[] pinAccepted() {
        return encrypt(concat(lockId, new byte[]{(byte) 0x90, 1, 0, 0}));
    }

    public byte[] pinRefused() {
        return encrypt(concat(lockId, new byte[]{0x69, (byte) 0x82, 0, 0}));
    }

    private byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"),
                    new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }
}
