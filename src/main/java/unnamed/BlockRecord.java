/*
 * A named byte blob that round-trips: writeTo emits the type tag, then name and data as
 * length-prefixed fields, in the order the stream constructor reads them after the tag.
 */
package unnamed;

/**
 * Type 11: a named data file, such as "phoneranges.bin".
 */
public final class BlockRecord extends Packet
{
    public String name;
    public byte[] data;

    public BlockRecord(String name, byte[] data)
    {
        super((byte) 11);
        this.name = name;
        this.data = data;
    }

    public BlockRecord(ByteStream stream)
    {
        super((byte) 11);
        name = stream.readString();
        data = stream.readByteArray();
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeString(name);
        writer.writeByteArray(data);
    }
}
