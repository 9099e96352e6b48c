package bank;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ByteEncoder;
import unnamed.ByteStream;
import unnamed.CryptoException;
import unnamed.DataWriter;
import unnamed.FormException;

/**
 * The device's keys. K (keys) is the request key, kept encrypted with deriveKey(PIN) once a PIN
 * has been set (flag); R (keyParams) is the reply key and does not depend on the PIN; passwordKey
 * is the salt of deriveKey. They are kept in RMS store "keys", record 1: byte flag, bytes K,
 * bytes R, bytes passwordKey, varint serverKeyId, bytes serverKey. A fresh instance reads the
 * record the first time a key is needed.
 */
public final class Personalization
{
    /** The PIN given with a "00_", "01_" or "02_" request. */
    public static String currentPin;

    /** The new PIN of a pending PIN change. */
    public static String newPin;

    /** The stored K as load() found it. */
    public static byte[] encryptedKeys;

    /** When set, storeKeys keeps K encrypted under this PIN. */
    public String password;

    private boolean loaded;
    private boolean keysLocked;
    private byte[] keys;
    private byte[] keyParams;
    private byte[] passwordKey;
    private int serverKeyId;
    private byte[] serverKey;
    private byte[] iv;

    public Personalization()
    {
    }

    /** The device is personalized once the bank has given it a midletId. */
    public static boolean isEnabled()
    {
        return MBank.settings.get("_midletId", "").length() > 0;
    }

    /** A random hex id, made once and kept in setting "_identity". */
    public static String identity()
    {
        String id = MBank.settings.get("_identity", "");
        if (id.length() == 0)
        {
            id = ByteEncoder.toHex(ByteEncoder.randomBytes(8));
            MBank.settings.put("_identity", id);
            MBank.settings.save();
        }
        return id;
    }

    /** Reads the stored keys; a missing store leaves none. */
    public void load()
    {
        loaded = false;
        ensureLoaded();
        // encryptedKeys holds K exactly as stored; it is encrypted only when the flag byte is set.
        encryptedKeys = keys;
    }

    /** Bootstrap for a personalization request: K = R = combine(null, pin), no RMS. */
    public void loadWithPin(String pin)
    {
        // Without a salt, both keys come from the PIN alone, and nothing is read from or written
        // to the store.
        keys = ByteEncoder.combine(null, DataWriter.encodeString(pin));
        keyParams = keys;
        keysLocked = false;
        passwordKey = null;
        serverKey = null;
        // Marking the keys loaded stops ensureLoaded from replacing these with the stored keys.
        loaded = true;
    }

    private void ensureLoaded()
    {
        if (loaded)
        {
            return;
        }
        // Set before reading, so a failed read is not retried. The keys stay null until load or
        // reset.
        loaded = true;
        keys = null;
        keyParams = null;
        passwordKey = null;
        serverKey = null;
        keysLocked = false;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("keys", false);
            byte[] record = rs.getRecord(1);
            rs.closeRecordStore();
            ByteStream in = new ByteStream(record);
            // Any non-zero flag byte means K is encrypted.
            keysLocked = in.readByte() != 0;
            keys = emptyToNull(in.readByteArray());
            keyParams = emptyToNull(in.readByteArray());
            passwordKey = emptyToNull(in.readByteArray());
            serverKeyId = in.readVarInt();
            serverKey = emptyToNull(in.readByteArray());
        }
        catch (Exception e)
        {
            // no store or no record: not personalized
        }
    }

    /**
     * An empty field in the record reads as null.
     */
    private static byte[] emptyToNull(byte[] b)
    {
        return b.length == 0 ? null : b;
    }

    public void save()
    {
        // Loads first, so fields never set keep their stored values instead of being written as
        // null.
        ensureLoaded();
        DataWriter out = new DataWriter();
        out.writeByte((byte) (keysLocked ? 1 : 0));
        out.writeByteArray(keys);
        out.writeByteArray(keyParams);
        out.writeByteArray(passwordKey);
        out.writeVarInt(serverKeyId);
        out.writeByteArray(serverKey);
        try
        {
            RecordStore rs = RecordStore.openRecordStore("keys", true);
            MBank.writeRecord(rs, out.toByteArray());
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // Storage failures are rethrown as FormException carrying the original text.
            throw new FormException(e.toString());
        }
    }

    public void reset()
    {
        iv = null;
        password = null;
        keys = null;
        keyParams = null;
        passwordKey = null;
        serverKey = null;
        // The next key access reads the store again.
        loaded = false;
    }

    public void setIv(byte[] iv)
    {
        this.iv = iv;
    }

    /** K is stored encrypted with deriveKey(password) when password is set, otherwise as given. */
    public void storeKeys(byte[] keys, byte[] keyParams, byte[] passwordKey)
    {
        ensureLoaded();
        this.keyParams = keyParams;
        this.passwordKey = passwordKey;
        if (password != null)
        {
            // passwordKey is the salt of deriveKey and is set just above, so K is encrypted under
            // the new salt.
            this.keys = ByteEncoder.encrypt(keys, deriveKey(password));
            keysLocked = true;
        }
        else
        {
            this.keys = keys;
            keysLocked = false;
        }
    }

    /** The plain K from the given blob (null: the stored one), decrypted with currentPin if needed. */
    public byte[] decryptKeys(byte[] blob)
    {
        ensureLoaded();
        if (blob == null)
        {
            blob = keys;
        }
        if (!keysLocked)
        {
            return blob;
        }
        // Decrypts with the static currentPin, not with password.
        return ByteEncoder.decrypt(blob, deriveKey(currentPin));
    }

    /** The request key K; a wrong PIN or no key throws CryptoException. */
    public byte[] keyFor(String pin)
    {
        ensureLoaded();
        if (keys == null)
        {
            throw new CryptoException();
        }
        if (!keysLocked)
        {
            return keys;
        }
        return ByteEncoder.decrypt(keys, deriveKey(pin));
    }

    /** combine(salt, UTF-8 pin). */
    public byte[] deriveKey(String pin)
    {
        ensureLoaded();
        return ByteEncoder.combine(passwordKey, DataWriter.encodeString(pin));
    }

    /** len bytes, from off, of the keystream SHA-1(R || 4-byte block counter). */
    public byte[] deriveKey(int off, int len)
    {
        byte[] r = getKey();
        byte[] out = new byte[len];
        byte[] block = null;
        int current = -1;
        for (int i = 0; i < len; i++)
        {
            int pos = off + i;
            // Blocks are 20 bytes, one SHA-1 digest, and a new one is made only when pos enters
            // the next block. For example, off 18 and len 4 read bytes 18 and 19 of block 0, then
            // bytes 0 and 1 of block 1.
            if (pos / 20 != current)
            {
                current = pos / 20;
                // The block counter is big-endian.
                byte[] counter = {(byte) (current >>> 24), (byte) (current >>> 16), (byte) (current >>> 8), (byte) current};
                block = ByteEncoder.combine(r, counter);
            }
            out[i] = block[pos % 20];
        }
        return out;
    }

    /** The reply key R. */
    public byte[] getKey()
    {
        ensureLoaded();
        return keyParams;
    }

    public byte[] getSecret()
    {
        return getKey();
    }

    public byte[] getKeyParams()
    {
        return getKey();
    }

    public byte[] getPasswordKey()
    {
        ensureLoaded();
        return passwordKey;
    }

    public void storeServerKey(int keyId, byte[] key)
    {
        ensureLoaded();
        serverKeyId = keyId;
        serverKey = key;
    }

    public int getBlockSize()
    {
        return 8;
    }

    public int getLength()
    {
        return 16;
    }

    public int getSeed()
    {
        return ByteEncoder.crc(getKey());
    }

    public boolean check(int first, int second)
    {
        return first == second;
    }
}
