/*
 * Forwards key, seed, block size, length and check queries to a Personalization source, and runs
 * ByteEncoder operations with keys taken from that source. The helper itself holds only the key
 * from the latest applyKey call and an integer mode.
 */
package bank;

import unnamed.ByteEncoder;

public final class CipherHelper {
    private byte[] keyBytes;
    private CipherHelper chained;
    private Personalization source;
    private int mode = 0;

    public CipherHelper(Personalization source) {
        this.source = source;
        // As constructed, chained refers to this instance, so getChained and getNext return this
        // same helper unless the field has become null.
        this.chained = this;
    }

    public final byte[] decrypt(byte[] ciphertext) throws unnamed.CryptoException {
        try {
            return ByteEncoder.decrypt(ciphertext, this.source.getKey());
        } catch (Exception e) {
            throw new unnamed.CryptoException();
        }
    }

    public final int getBlockSize() {
        return this.source.getBlockSize();
    }

    /**
     * Null until applyKey has run; after that, the key derived by the latest applyKey call.
     */
    public final byte[] getKeyBytes() {
        return this.keyBytes;
    }

    public final byte[] applyKey(byte[] data, int offset, int length) {
        this.keyBytes = this.source.deriveKey(offset, length);
        return ByteEncoder.encode(data, this.keyBytes);
    }

    public final byte[] encrypt(byte[] plaintext, byte[] aad, int offset, String label) {
        // The key for the label is combined with aad and the result is mixed with offset before
        // encrypting.
        return ByteEncoder.encrypt(plaintext, ByteEncoder.mix(offset, ByteEncoder.combine(aad, this.source.keyFor(label))));
    }

    public final boolean verify(byte[] sigBytes, byte[] dataBytes, int version, int offset) {
        // version becomes verifyWith's flags and offset its length, so the source secret is mixed
        // first with version and then with offset.
        return this.verifyWith(sigBytes, this.source.getSecret(), dataBytes, version, offset);
    }

    public final boolean verifyWith(byte[] signature, byte[] key, byte[] data, int flags, int length) {
        return ByteEncoder.verify(signature, ByteEncoder.mix(length, ByteEncoder.mix(flags, key)), data);
    }

    public final int getSeed() {
        return this.source.getSeed();
    }

    public final boolean check(int first, int second) {
        return this.source.check(first, second);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    public final int getLength() {
        return this.source.getLength();
    }

    public final CipherHelper getChained() {
        if (this.chained == null) {
            this.chained = new CipherHelper(this.source);
        }

        return this.chained;
    }

    /** The text shown inside "[...]" in error alerts: mode and seed, no key bytes. */
    public final String describe() {
        return "m" + this.mode + "/" + this.source.getSeed();
    }

    public final CipherHelper getNext() {
        if (this.chained == null) {
            this.chained = new CipherHelper(this.source);
        }

        return this.chained;
    }
}
