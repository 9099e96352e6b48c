/*
 * Tag 18 element holding raw bytes; BlockFactory consumes the tag, so the stream constructor reads
 * only the length-prefixed body that writeTo emits after it.
 */
package unnamed;

public final class BytesParam extends MessageElement
{
    public byte[] value;

    public BytesParam(byte[] value)
    {
        this.value = value;
    }

    public BytesParam(ByteStream stream)
    {
        this.value = stream.readByteArray();
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte((byte) 18);
        writer.writeByteArray(value);
    }
}
