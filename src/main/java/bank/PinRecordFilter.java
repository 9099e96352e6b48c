package bank;

import javax.microedition.rms.RecordFilter;

import unnamed.FormException;

/**
 * Matches records whose stored key equals the given key. It first compares the leading encoded bytes as
 * a cheap pre-check before decoding.
 */
final class PinRecordFilter implements RecordFilter {
    private String key;
    private byte[] encoded;
    private final Platform owner;

    public PinRecordFilter(Platform platform, String key) {
        this.owner = platform;
        this.key = key;
        try {
            if (key == null) {
                this.encoded = null;
            } else {
                this.encoded = new KeyValueRecord(platform, key, "").toBytes();
            }
        } catch (FormException ex) {
        }
    }

    public final boolean matches(byte[] data) {
        try {
            if (data == null) {
                // A null record matches only when the filter's key was null.
                if (data == encoded) return true;
                return false;
            }
            if (encoded == null) return false;
            if (encoded[0] != data[0]) return false;
            // A first byte of 3 or more also requires the next two bytes to agree. Any exception
            // in matching counts as no match.
            if (encoded[0] >= 3 && (encoded[1] != data[1] || encoded[2] != data[2])) return false;

            try {
                KeyValueRecord kv = new KeyValueRecord(owner, data);
                if (kv.key.equals(this.key)) {
                    return true;
                }
                return false;
            } catch (FormException ex) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
