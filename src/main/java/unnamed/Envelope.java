package unnamed;

import java.util.Vector;

/**
 * A reply: byte kind (6) | bytes ciphertext of the list of packets, encrypted with the reply key.
 */
public final class Envelope
{
    public Vector packets;

    public Envelope(Vector packets)
    {
        this.packets = packets;
    }

    /**
     * The whole packet list is encrypted with replyKey; only the kind byte stays in clear, and the
     * reader checks it first.
     */
    public byte[] toBytes(byte[] replyKey)
    {
        DataWriter plain = new DataWriter();
        plain.writeList(packets);
        DataWriter out = new DataWriter();
        out.writeByte((byte) 6);
        out.writeByteArray(ByteEncoder.encrypt(plain.toByteArray(), replyKey));
        return out.toByteArray();
    }
}
