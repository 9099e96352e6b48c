/*
 * Type 1 packet wrapping a counted list of elements, read through BlockFactory.parseList and
 * written back with DataWriter.writeList, so each item carries its own tag.
 */
package unnamed;

import java.util.Vector;

/**
 * Type 1: the personalization request's params (StringParam and BytesParam).
 */
public final class CryptoPacket extends Packet
{
    public Vector params;

    public CryptoPacket(Vector params)
    {
        super((byte) 1);
        this.params = params;
    }

    public CryptoPacket(ByteStream stream)
    {
        super((byte) 1);
        params = BlockFactory.parseList(stream);
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeList(params);
    }
}
