/*
 * Message element holding one int. writeTo writes tag byte 19, then the value as a var-int; the
 * stream constructor reads only the var-int.
 */
package unnamed;

public final class IntElement extends MessageElement
{
    public int value;

    public IntElement(int value)
    {
        this.value = value;
    }

    public IntElement(ByteStream stream)
    {
        this.value = stream.readVarInt();
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte((byte) 19);
        writer.writeVarInt(value);
    }
}
