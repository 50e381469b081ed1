/*
 * Ties Credential.hashLocation to SipHash-2-4. The SipHash library is first checked against a
 * published test vector. Then hashLocation is compared with the hash Guava's sipHash24 gives for
 * the UTF-8 bytes of a name.
 */
package cz.obdalia.porter;

import com.google.common.hash.Hashing;
import com.siphash.SipHash;
import com.siphash.SipHashKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Locations are told apart by the SipHash-2-4 hash of their name. */
@RunWith(RobolectricTestRunner.class)
public class LocationHashTest {

    @Test
    public void sipHashMatchesThePublishedVector() {
        byte[] key = new byte[16];
        byte[] message = new byte[15];
        // Key bytes 0 to 15 and message bytes 0 to 14 are filled in one loop. A 15-byte message is
        // one full 8-byte block plus a 7-byte tail, so both parts of the hashing are covered.
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) i;
            if (i < message.length) {
                message[i] = (byte) i;
            }
        }
        assertEquals(0xa129ca6149be45e5L, SipHash.hash(new SipHashKey(key), message));
    }

    @Test
    public void aLocationWithNonAsciiLettersHashesLikeSipHash() {
        // Non-ASCII bytes fall both in a full block and in the tail.
        String location = "Přední vchod Ž";
        long sipHash = Hashing.sipHash24(0, 0).hashBytes(location.getBytes(StandardCharsets.UTF_8)).asLong();
        // The expected id is the hash as 8 little-endian bytes with the top bit of byte 0 cleared;
        // for example, a first byte of 0xE5 becomes 0x65.
        byte[] expected = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(sipHash).array();
        expected[0] &= 0x7F;
        assertArrayEquals(expected, Credential.hashLocation(location));
    }
}
