/*
 * Holds one key/value string pair and converts it to and from bytes: the byte constructor reads
 * the key and then the value from a ByteStream, and toBytes writes them in the same order with
 * DataWriter, so the two forms round-trip.
 */
package bank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import unnamed.ByteStream;
import unnamed.DataWriter;

public final class KeyValueRecord {
    public String key;
    public String value;

    public KeyValueRecord(Platform platform, String key, String value) {
        this.key = key;
        this.value = value;
        // A null value is stored as an empty string, so a record built from strings never holds a
        // null value.
        if (this.value == null) {
            this.value = "";
        }
    }

    public KeyValueRecord(Platform platform, byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteStream byteStream = new ByteStream(bais);
        this.key = byteStream.readString();
        this.value = byteStream.readString();
    }

    public final String toString() {
        return value;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataWriter dw = new DataWriter(baos);
        dw.writeString(this.key);
        dw.writeString(this.value);
        return baos.toByteArray();
    }
}
