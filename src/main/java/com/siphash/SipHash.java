/*
 * Computes a keyed 64-bit SipHash of a byte array with two rounds per block and four final rounds.
 * SipState is seeded from the key, absorbs each full eight-byte block and then one tail block, and
 * is finished before digest folds its four words into the result.
 */
package com.siphash;

public class SipHash
{
  public static long hash(SipHashKey key, byte[] data)
  {
    SipState state = new SipState(key);
    // Only whole blocks are counted here, and the remaining 0 to 7 bytes go into the tail. For 11
    // bytes, blocks is 1 and three bytes are left.
    int blocks = data.length / 8;
    int j = 0;
    while (j < blocks)
    {
      state.absorb(BitUtils.readLongLE(data, j * 8));
      j++;
    }
    // The tail block is absorbed even when no bytes remain, so an empty array still hashes one
    // block holding only its length.
    state.absorb(packTail(data, blocks));
    state.finish();
    return state.digest();
  }
  
  // Final block: message length in the top byte, leftover bytes below it
  private static long packTail(byte[] data, int blocks)
  {
    // Only the low eight bits of the length survive the shift, so lengths 3 and 259 give the same
    // top byte.
    long tail = (long) data.length << 56;
    int offset = blocks * 8;
    switch (data.length % 8)
    {
    case 7: 
      tail |= (data[(offset + 6)] & 0xFFL) << 48;
    case 6: 
      tail |= (data[(offset + 5)] & 0xFFL) << 40;
    case 5: 
      tail |= (data[(offset + 4)] & 0xFFL) << 32;
    case 4: 
      tail |= (data[(offset + 3)] & 0xFFL) << 24;
    case 3: 
      tail |= (data[(offset + 2)] & 0xFFL) << 16;
    case 2: 
      tail |= (data[(offset + 1)] & 0xFFL) << 8;
    case 1: 
      tail |= (data[offset] & 0xFFL);
      break;
    default: 
      break;
    }
    return tail;
  }
  
  private static class SipState
  {
    private long v0 = 8317987319222330741L;
    private long v1 = 7237128888997146477L;
    private long v2 = 7816392313619706465L;
    private long v3 = 8387220255154660723L;
    
    private void sipRound()
    {
      this.v0 += this.v1;
      this.v2 += this.v3;
      this.v1 = BitUtils.rotateLeft(this.v1, 13);
      this.v3 = BitUtils.rotateLeft(this.v3, 16);
      this.v1 ^= this.v0;
      this.v3 ^= this.v2;
      this.v0 = BitUtils.rotateLeft(this.v0, 32);
      this.v2 += this.v1;
      this.v0 += this.v3;
      this.v1 = BitUtils.rotateLeft(this.v1, 17);
      this.v3 = BitUtils.rotateLeft(this.v3, 21);
      this.v1 ^= this.v2;
      this.v3 ^= this.v0;
      this.v2 = BitUtils.rotateLeft(this.v2, 32);
    }
    
    private void sipRounds(int rounds)
    {
      int i = 0;
      while (i < rounds)
      {
        sipRound();
        i += 1;
      }
    }
    
    public void absorb(long block)
    {
      this.v3 ^= block;
      sipRounds(2);
      this.v0 ^= block;
    }
    
    public long digest()
    {
      return this.v0 ^ this.v1 ^ this.v2 ^ this.v3;
    }
    
    public void finish()
    {
      this.v2 ^= 255L;
      sipRounds(4);
    }
    
    public SipState(SipHashKey key)
    {
      long k0 = key.getK0();
      long k1 = key.getK1();
      this.v0 ^= k0;
      this.v1 ^= k1;
      this.v2 ^= k0;
      this.v3 ^= k1;
    }
  }
}
