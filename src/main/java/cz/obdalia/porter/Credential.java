/*
 * Holds one stored credential, a location with its card number, PIN and key bytes, and derives the
 * 8-byte location ID that a reader sends to pick it. hashLocation turns a location name into that
 * ID. getLocId computes it once per instance and caches it.
 */
package cz.obdalia.porter;

import android.util.Log;

import cz.obdalia.ByteUtils;

import java.io.UnsupportedEncodingException;

public class Credential {

    // key for hashing location names
    private static com.siphash.SipHashKey locationHashKey = new com.siphash.SipHashKey(new byte[16]);

    private long rowId;

    private String description;

    private String location;

    /**
     * Key bytes; the String constructor decodes them from hex.
     */
    private byte[] pass;

    private int card;

    private int pin;

    private byte[] locationHash; // lazy load


    Credential(long rowId, String description, String pass, int card, int pin, String location) {
        setRowId(rowId);
        setDescription(description);
        setPass(ByteUtils.fromHex(pass));
        setCard(card);
        setPin(pin);
        setLocation(location);
    }

    Credential(long rowId, String description, byte[] pass, int card, int pin, String location) {
        setRowId(rowId);
        setDescription(description);
        setPass(pass);
        setCard(card);
        setPin(pin);
        setLocation(location);
    }

    /**
     * SipHash of the UTF-8 name under the static key, written little-endian into eight bytes with
     * the top bit of the first byte cleared. A null or empty name gives 80 followed by seven zero
     * bytes, which no real name can produce because every hash has that bit clear.
     */
    static byte[] hashLocation(String location) {
        byte[] hash = new byte[8];
        if (location != null && location.length() != 0) {
            try {
                com.siphash.BitUtils.writeLongLE(com.siphash.SipHash.hash(locationHashKey, location.getBytes("UTF-8")), hash);
                hash[0] &= 0x7F;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure yields an empty array rather than throwing.
                hash = new byte[0];
            }
        }
        else
            hash[0] = (byte)0x80;
        return hash;
    }

    static {
        // Logs at class load the hex ID of a fixed name.
        Log.d(Credential.class.getSimpleName(), "demo001: " + ByteUtils.toHex(Credential.hashLocation("demo001")));
    }

    long getRowId() {
        return rowId;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    byte[] getPass() {
        return pass;
    }

    void setPass(byte[] pass) {
        this.pass = pass;
    }

    int getPin() {
        return pin;
    }

    void setPin(int pin) {
        this.pin = pin;
    }

    public String getDescription() {
        return description;
    }

    void setRowId(long rowId) {
        this.rowId = rowId;
    }

    void setCard(int card) {
        this.card = card;
    }

    public int getCard() {
        return card;
    }

    /**
     * Synchronized so concurrent first calls compute and store the hash once; later calls return
     * the cached array.
     */
    synchronized byte[] getLocId() {
        // lazy load
        if (locationHash == null)
            locationHash = hashLocation(getLocation());
        return locationHash;
    }
}
