/*
 * Packet of type 10 holding a key id and key bytes, either given directly or read from a stream.
 * writeTo emits the type byte, then the fields in the same order the stream constructor reads
 * them.
 */
package unnamed;

/**
 * Type 10: a server key and its id.
 */
public final class ExtendedBlock extends Packet
{
    public int keyId;
    public byte[] keyBytes;

    public ExtendedBlock(int keyId, byte[] keyBytes)
    {
        super((byte) 10);
        this.keyId = keyId;
        this.keyBytes = keyBytes;
    }

    public ExtendedBlock(ByteStream stream)
    {
        super((byte) 10);
        keyId = stream.readVarInt();
        keyBytes = stream.readByteArray();
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeVarInt(keyId);
        writer.writeByteArray(keyBytes);
    }
}
