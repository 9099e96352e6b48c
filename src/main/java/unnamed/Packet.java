package unnamed;

/**
 * A packet of a message. Used as it is for type 13 (clear request), which has no body.
 */
public class Packet extends MessageElement
{
    public byte type;

    public Packet(byte type)
    {
        this.type = type;
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
    }
}
