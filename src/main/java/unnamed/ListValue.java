/*
 * Packet of type 5 carrying two element lists, elements first and then values. writeTo and the
 * stream constructor handle them back to back, so both must keep the same order or the two lists
 * trade places.
 */
package unnamed;

import java.util.Vector;

/**
 * Type 5: settings to store, names in elements and values in values.
 */
public final class ListValue extends Packet
{
    public Vector elements;
    public Vector values;

    public ListValue(Vector elements, Vector values)
    {
        super((byte) 5);
        this.elements = elements;
        this.values = values;
    }

    public ListValue(ByteStream stream)
    {
        super((byte) 5);
        elements = BlockFactory.parseList(stream);
        values = BlockFactory.parseList(stream);
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeList(elements);
        writer.writeList(values);
    }
}
