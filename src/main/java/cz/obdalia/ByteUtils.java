/*
 * Byte helpers for hex text and for comparing a range of two arrays.
 */
package cz.obdalia;

public class ByteUtils
{
	public static int toUnsigned(byte b)
	{
		return b & 0xFF;
	}

	public static String toHex(byte buffer[])
	{
		// A null array gives the text NULL instead of throwing.
		if (buffer == null) {
			return "NULL";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b: buffer) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static boolean rangeEquals(byte[] buffer1, byte[] buffer2, int start, int len)
	{
		// Two null arrays count as equal. Otherwise both arrays must reach start+len and match at
		// the same indexes, and a shorter array gives false.
		if (buffer1 == null) {
			return buffer2 == null;
		}
		if (buffer2 == null) {
			return false;
		}
		if (buffer1.length < start+len) {
			return false;
		}
		if (buffer2.length < start+len) {
			return false;
		}
		for (int i=start; i<start+len; i++) {
			if (buffer1[i] != buffer2[i]) {
				return false;
			}
		}
		return true;
	}

	public static byte[] fromHex(String hexString)
	{
		return fromHexStride(hexString, 0);
	}

	/**
	 * Reads two hex digits per byte and skips the padding characters after each pair. With padding
	 * 1, "0a:ff:" becomes the bytes 0x0a and 0xff.
	 */
	public static byte[] fromHexStride(String hexString, int padding)
	{
		int len = hexString.length();
		byte data[] = new byte[len/(2+padding)];
		for (int i=0; i<len; i+=(2+padding)) {
			data[i/(2+padding)] = (byte)((Character.digit(hexString.charAt(i), 16) << 4)
								 			+ Character.digit(hexString.charAt(i+1), 16));
		}
		return data;
	}
}
