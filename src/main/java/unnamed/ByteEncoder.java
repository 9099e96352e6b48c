/*
 * Groups stateless byte utilities. The cipher methods share run, which widens a 16-byte key to 24
 * bytes. The digest methods build on combine, and the digit checks read a number from its last
 * digit. The only state is the two constant Verhoeff tables.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import bank.CryptoRandom;

/**
 * Ciphers, digests and checks over byte arrays. Uses the host JRE's javax.crypto.
 */
public final class ByteEncoder
{
    /**
     * Combination table for the Verhoeff check, indexed by the running check value and a permuted
     * digit.
     */
    private static final int[][] VERHOEFF_D = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
        {2, 3, 4, 0, 1, 7, 8, 9, 5, 6}, {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
        {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
        {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
        {8, 7, 6, 5, 9, 3, 2, 1, 0, 4}, {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};

    /**
     * Permutation table for the Verhoeff check; it has 8 rows, so the digit i places from the
     * right is permuted by row i % 8.
     */
    private static final int[][] VERHOEFF_P = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
        {5, 8, 0, 3, 7, 9, 6, 1, 4, 2}, {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
        {9, 4, 5, 3, 1, 2, 7, 6, 8, 0}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
        {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    /** DESede/ECB/PKCS5Padding; the key's first 16 bytes are used as K1K2K1. */
    public static byte[] encrypt(byte[] data, byte[] key)
    {
        return run(Cipher.ENCRYPT_MODE, "DESede/ECB/PKCS5Padding", data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key)
    {
        return run(Cipher.DECRYPT_MODE, "DESede/ECB/PKCS5Padding", data, key);
    }

    /** One 8-byte block, DESede/ECB/NoPadding (PIN block). */
    public static byte[] encryptBlock(byte[] block8, byte[] key16)
    {
        return run(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", block8, key16);
    }

    private static byte[] run(int mode, String transformation, byte[] data, byte[] key)
    {
        try
        {
            // Bytes 0..15 then bytes 0..7 again give K1 K2 K1. A key shorter than 16 bytes makes
            // arraycopy throw. That error, like bad padding on decrypt or a NoPadding input whose
            // length is not a multiple of 8, becomes CryptoException.
            byte[] tripleKey = new byte[24];
            System.arraycopy(key, 0, tripleKey, 0, 16);
            System.arraycopy(key, 0, tripleKey, 16, 8);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"));
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            throw new CryptoException();
        }
    }

    /** XOR with the key repeated; applying it twice gives the data back. */
    public static byte[] encode(byte[] data, byte[] key)
    {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            // The key repeats: with a 2-byte key, data byte 2 uses key byte 0 again.
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /** SHA-1(4-byte big-endian n || key). */
    public static byte[] mix(int n, byte[] key)
    {
        // The byte casts keep the low 8 bits of each shift, so n = 258 gives 00 00 01 02.
        byte[] b = {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
        return combine(b, key);
    }

    /** SHA-1(a || b); null counts as empty. */
    public static byte[] combine(byte[] a, byte[] b)
    {
        HashDigest digest = new HashDigest();
        if (a != null)
        {
            digest.update(a, 0, a.length);
        }
        if (b != null)
        {
            digest.update(b, 0, b.length);
        }
        byte[] out = new byte[20];
        digest.finish(out, 0);
        return out;
    }

    /** True when sig is the start of combine(key, data). */
    public static boolean verify(byte[] sig, byte[] key, byte[] data)
    {
        byte[] expected = combine(key, data);
        // A null sig, or one longer than the 20-byte digest, returns false before any byte is
        // compared.
        if (sig == null || sig.length > expected.length)
        {
            return false;
        }
        for (int i = 0; i < sig.length; i++)
        {
            if (sig[i] != expected[i])
            {
                return false;
            }
        }
        return true;
    }

    /** CRC-32; null gives 0. */
    public static int crc(byte[] data)
    {
        if (data == null)
        {
            return 0;
        }
        // Reflected CRC-32: start from all ones, shift right eight times per byte with the
        // reversed polynomial 0xedb88320, then invert; "123456789" gives 0xCBF43926.
        int c = 0xffffffff;
        for (int i = 0; i < data.length; i++)
        {
            c ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++)
            {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
            }
        }
        return ~c;
    }

    public static String toHex(byte[] data)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            // The & 0x0f after the shift drops sign extension, so byte -1 gives "ff" instead of a
            // negative index.
            sb.append("0123456789abcdef".charAt((data[i] >> 4) & 0x0f));
            sb.append("0123456789abcdef".charAt(data[i] & 0x0f));
        }
        return sb.toString();
    }

    public static byte[] randomBytes(int n)
    {
        byte[] b = new byte[n];
        // Bytes come from the shared CryptoRandom instance.
        CryptoRandom.getInstance().fillBytes(b);
        return b;
    }

    /** Luhn mod 10; an empty string or a non-digit gives false. */
    public static boolean checkLuhn(String number)
    {
        int sum = 0;
        for (int i = 0; i < number.length(); i++)
        {
            // Digits are taken from the right; every second one from the right is doubled and
            // reduced by 9 when over 9, so "59" gives 9 + (10 - 9) = 10, which passes.
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (d < 0 || d > 9)
            {
                return false;
            }
            if ((i & 1) == 1)
            {
                d *= 2;
                if (d > 9)
                {
                    d -= 9;
                }
            }
            sum += d;
        }
        return number.length() > 0 && sum % 10 == 0;
    }

    /** Verhoeff check digit; an empty string or a non-digit gives false. */
    public static boolean checkVerhoeff(String number)
    {
        int c = 0;
        for (int i = 0; i < number.length(); i++)
        {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (d < 0 || d > 9)
            {
                return false;
            }
            // The check holds when the running value ends at 0; "2363" ends at 0, while "2364"
            // does not.
            c = VERHOEFF_D[c][VERHOEFF_P[i % 8][d]];
        }
        return number.length() > 0 && c == 0;
    }

    /** Two letters per byte, each a nibble counted from 'a', high nibble first. */
    public static byte[] decode(String text)
    {
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++)
        {
            // Letters 'a' to 'p' stand for nibbles 0 to 15, so "bc" gives (1 << 4) + 2 = 18; an
            // unpaired last letter is ignored.
            out[i] = (byte) (((text.charAt(2 * i) - 'a') << 4) + (text.charAt(2 * i + 1) - 'a'));
        }
        return out;
    }
}
