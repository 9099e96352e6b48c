/*
 * Seeds the shared CryptoRandom from the clock and from bytes kept in the "rnd" record store, and
 * saveSeed writes pool-sized output back for the next start to mix in. Record store errors in
 * either direction are swallowed, leaving only the clock seed.
 */
package bank;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PersistentRandom extends CryptoRandom {
    public PersistentRandom() {
        // Registering first makes addSeed and saveSeed act on this object.
        CryptoRandom.instance = this;
        setSeed(System.currentTimeMillis());

        try {
            RecordStore rs = RecordStore.openRecordStore("rnd", true);
            try {
                // The seed is read from record 1.
                byte[] seed = rs.getRecord(1);
                CryptoRandom.instance.addSeed(seed);
                MBank.updateFreeSpace(rs.getSizeAvailable());
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }
    }

    public static void saveSeed() {
        if (CryptoRandom.instance != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore("rnd", true);
                byte[] seed = new byte[CryptoRandom.instance.pool.length];
                CryptoRandom.instance.fillBytes(seed);
                MBank.writeRecord(rs, seed);
                MBank.updateFreeSpace(rs.getSizeAvailable());
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }
}
