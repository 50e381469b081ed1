/*
 * Bit helpers for the hash: a 64-bit left rotation, plus little-endian conversion between eight
 * bytes and a long.
 */
package com.siphash;

public class BitUtils
{
  public static long rotateLeft(long value, int distance)
  {
    // The unsigned right shift brings back the bits pushed out on the left. A distance of 0
    // returns the value unchanged, because Java masks shift counts to six bits.
    return value << distance | value >>> 64 - distance;
  }
  
  /**
   * The byte at offset becomes the lowest eight bits. Offsets offset to offset+7 must lie inside
   * the array.
   */
  public static long readLongLE(byte[] bytes, int offset)
  {
    return (bytes[offset] & 0xFFL) | (bytes[(offset + 1)] & 0xFFL) << 8 | (bytes[(offset + 2)] & 0xFFL) << 16 | (bytes[(offset + 3)] & 0xFFL) << 24 | (bytes[(offset + 4)] & 0xFFL) << 32 | (bytes[(offset + 5)] & 0xFFL) << 40 | (bytes[(offset + 6)] & 0xFFL) << 48 | (bytes[(offset + 7)] & 0xFFL) << 56;
  }
  
  public static void writeLongLE(long value, byte[] bytes)
  {
    bytes[0] = ((byte)(value & 0xFF));
    bytes[1] = ((byte)(value >>> 8 & 0xFF));
    bytes[2] = ((byte)(value >>> 16 & 0xFF));
    bytes[3] = ((byte)(value >>> 24 & 0xFF));
    bytes[4] = ((byte)(value >>> 32 & 0xFF));
    bytes[5] = ((byte)(value >>> 40 & 0xFF));
    bytes[6] = ((byte)(value >>> 48 & 0xFF));
    bytes[7] = ((byte)(value >>> 56 & 0xFF));
  }
}
