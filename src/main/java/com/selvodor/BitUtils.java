package com.selvodor;

public class BitUtils
{
  public static long rotateLeft(long value, int distance)
  {
    return value << distance | value >>> 64 - distance;
  }
  
  /**
   * Little-endian: the byte at offset is least significant. Eight bytes starting at offset must
   * exist.
   */
  public static long readLongLE(byte[] bytes, int offset)
  {
    return bytes[offset] | (long) bytes[(offset + 1)] << 8 | (long) bytes[(offset + 2)] << 16 | (long) bytes[(offset + 3)] << 24 | (long) bytes[(offset + 4)] << 32 | (long) bytes[(offset + 5)] << 40 | (long) bytes[(offset + 6)] << 48 | (long) bytes[(offset + 7)] << 56;
  }
  
  /**
   * Always fills bytes[0..7], low byte first, so the array needs at least 8 entries.
   */
  public static void writeLongLE(long value, byte[] bytes)
  {
    bytes[0] = ((byte)(int)(value & 0xFF));
    bytes[1] = ((byte)(int)(value >>> 8 & 0xFF));
    bytes[2] = ((byte)(int)(value >>> 16 & 0xFF));
    bytes[3] = ((byte)(int)(value >>> 24 & 0xFF));
    bytes[4] = ((byte)(int)(value >>> 32 & 0xFF));
    bytes[5] = ((byte)(int)(value >>> 40 & 0xFF));
    bytes[6] = ((byte)(int)(value >>> 48 & 0xFF));
    bytes[7] = ((byte)(int)(value >>> 56 & 0xFF));
  }
}
