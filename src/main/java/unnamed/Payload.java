package unnamed;

import java.util.Vector;

/**
 * Type 4: the reply's form key and values, also kept in the history.
 */
public final class Payload extends Packet
{
    public Vector params;

    public Payload(Vector params)
    {
        super((byte) 4);
        this.params = params;
    }

    public Payload(String key, String value)
    {
        super((byte) 4);
        params = new Vector();
        params.addElement(new StringParam(key));
        params.addElement(new StringParam(value));
    }

    public Payload(ByteStream stream)
    {
        super((byte) 4);
        params = BlockFactory.parseList(stream);
    }

    /** The first param; throws on an empty list. */
    public String getOperation()
    {
        return ((StringParam) params.elementAt(0)).getValue();
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeList(params);
    }
}
