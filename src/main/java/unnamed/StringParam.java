/*
 * Message element holding one string. writeTo writes tag byte 17, then the string; the stream
 * constructor reads only the string.
 */
package unnamed;

public final class StringParam extends MessageElement
{
    private String value;

    public StringParam(String value)
    {
        this.value = value;
    }

    public StringParam(ByteStream stream)
    {
        this.value = stream.readString();
    }

    public String getValue()
    {
        return value;
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte((byte) 17);
        writer.writeString(value);
    }
}
