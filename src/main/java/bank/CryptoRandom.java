package bank;

import java.util.Random;

import unnamed.HashDigest;

/**
 *  Pseudo-random generator that draws its output from a running hash digest.
 */
public class CryptoRandom
    extends Random
{
    /**
     * Bytes are served from this pool until the index reaches its length, then the digest is
     * refreshed into it.
     */
    protected byte pool[] = new byte[20];
    
    private long counter = 1;
    
    private HashDigest digest = new HashDigest();
    
    private byte intBuffer[] = new byte[4];
    
    private byte longBuffer[] = new byte[8];
    
    protected static CryptoRandom instance;
    
    public CryptoRandom()
    {
        // setSeed ignores 0, so passing 0 here adds nothing to the digest.
        super(0);
    }
    
    public static CryptoRandom getInstance()
    {
        if (instance == null)
        {
            instance = new CryptoRandom();
        }
        return instance;
    }
    
    public final void addSeed(byte seed[])
    {
        digest.update(seed, 0, seed.length);
    }
    
    public final void fillBytes(byte bytes[])
    {
        int index = 0;
        
        // Finishing the digest puts the current state into the pool. Counter and pool are fed back
        // at the end of each call, so the next call's finish yields fresh bytes.
        digest.finish(pool, 0);
        
        for (int i = 0; i != bytes.length; i++)
        {
            if (index == pool.length)
            {
                // The counter is hashed in with each refill, so successive blocks differ even if
                // the pool repeats.
                byte[] seed = toBytes(counter++);
                digest.update(seed, 0, seed.length);
                digest.update(pool, 0, pool.length);
                digest.finish(pool, 0);
                index = 0;
            }
            
            bytes[i] = pool[index++];
        }
        
        // do final addition and prepare next digest() call
        byte[] seed = toBytes(counter++);
        digest.update(seed, 0, seed.length);
        digest.update(pool, 0, pool.length);
    }
    
    public void setSeed(long valueSeed)
    {
        // Zero is skipped; the constructor hands 0 to Random, and any setSeed call made from there
        // would run before digest exists.
        if (valueSeed != 0)
        {
            addSeed(toBytes(valueSeed));
        }
    }
    
    public int nextInt()
    {
        fillBytes(intBuffer);
        
        int b = 0;
        for (int i = 0; i < 4; i++)
        {
            b = (b << 8) + (intBuffer[i] & 0xff);
        }
        
        return b;
    }
    
    /*
     * Generate a random number with the number of bits specified.
     *
     * bits The number of bits, from 1 to 32, in the number to be returned
     *
     * @return A number of that many random low bits (nonnegative below 32 bits) chosen from a
     * uniform distribution over that range.
     */
    
    protected final int next(int bits)
    {
        int b = 0;
        
        byte[] randomBytes = new byte[(bits + 7) / 8];
        fillBytes(randomBytes);
        for (int i = 0; i < randomBytes.length; i++)
        {
            b = (b << 8) + (randomBytes[i] & 0xff);
        }
        
        // Keeps only the low bits. For bits 12, two bytes are read and masked with 0xFFF. For bits
        // 32, (1L << 32) - 1 casts to -1 and keeps every bit.
        b = b & (int) ((1L << bits) - 1);
        
        return b;
    }
    
    /**
     * Little-endian, written into the shared longBuffer. The returned array is overwritten by the
     * next call, so it must be consumed first.
     */
    private byte[] toBytes(long value)
    {
        for (int i = 0; i != 8; i++)
        {
            longBuffer[i] = (byte)value;
            value >>>= 8;
        }
        return longBuffer;
    }
}
