/*
 * Wraps the platform's SHA-1 MessageDigest. Callers feed bytes with update, then finish writes the
 * hash into their buffer. Platform exceptions are rethrown as the unchecked CryptoException.
 */
package unnamed;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1, from the host JRE.
 */
public final class HashDigest
{
    private MessageDigest digest;

    public HashDigest()
    {
        try
        {
            digest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing SHA-1 provider fails here, at construction, rather than at first use.
            throw new CryptoException();
        }
    }

    public void update(byte[] in, int off, int len)
    {
        digest.update(in, off, len);
    }

    /** Writes the 20-byte digest at out[off] and resets. */
    public int finish(byte[] out, int off)
    {
        try
        {
            // out must have at least 20 bytes free from off, or the DigestException becomes
            // CryptoException; on success this returns 20.
            return digest.digest(out, off, 20);
        }
        catch (DigestException e)
        {
            throw new CryptoException();
        }
    }
}
