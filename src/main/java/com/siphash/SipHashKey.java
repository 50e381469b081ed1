/*
 * Holds a 16-byte key whose two halves, each read little-endian, are the key words k0 and k1 that
 * seed SipState.
 */
package com.siphash;

public class SipHashKey
{
  private final byte[] keyBytes;
  
  long getK0()
  {
    return BitUtils.readLongLE(this.keyBytes, 0);
  }
  
  long getK1()
  {
    return BitUtils.readLongLE(this.keyBytes, 8);
  }
  
  public SipHashKey(byte[] keyBytes)
  {
    if ((keyBytes == null) || (keyBytes.length != 16)) {
      throw new RuntimeException("SipHash key must be 16 bytes");
    }
    this.keyBytes = keyBytes;
  }
}
