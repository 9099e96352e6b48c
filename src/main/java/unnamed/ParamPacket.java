/*
 * Packet of type 3 wrapping one list of parameters. writeTo emits the type byte and the list,
 * which the stream constructor reads back through BlockFactory.
 */
package unnamed;

import java.util.Vector;

/**
 * Type 3: an ordinary request; params[0] is the operation code.
 */
public final class ParamPacket extends Packet
{
    public Vector params;

    public ParamPacket(Vector params)
    {
        super((byte) 3);
        this.params = params;
    }

    public ParamPacket(ByteStream stream)
    {
        super((byte) 3);
        params = BlockFactory.parseList(stream);
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeList(params);
    }
}
