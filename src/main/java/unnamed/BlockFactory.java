/*
 * Turns the tag byte at the stream position into the matching element class, whose stream
 * constructor then reads only the body; parseList repeats this for a counted list. Tags 6, 8, 9,
 * 15 and any above 19 have no case and throw.
 */
package unnamed;

import java.util.Vector;

/**
 * Reads one element: its tag, then its body. An unknown tag throws BadMessageFormatException.
 */
public final class BlockFactory
{
    public static MessageElement parse(ByteStream stream)
    {
        int tag = stream.readUnsignedByte();
        switch (tag)
        {
            case 1:
                return new CryptoPacket(stream);
            case 2:
                return new SecureBlock(stream);
            case 3:
                return new ParamPacket(stream);
            case 4:
                return new Payload(stream);
            case 5:
                return new ListValue(stream);
            case 7:
                return new MenuMessage(stream);
            case 10:
                return new ExtendedBlock(stream);
            case 11:
                return new BlockRecord(stream);
            case 12:
                return new BinaryBlock(stream);
            case 13:
                // Tag 13 has no body, so nothing more is read from the stream.
                return new Packet((byte) 13);
            case 14:
                return new PinChangePacket(stream);
            case 16:
                return new SessionId(stream);
            case 17:
                return new StringParam(stream);
            case 18:
                return new BytesParam(stream);
            case 19:
                return new IntElement(stream);
            default:
                throw new BadMessageFormatException();
        }
    }

    /** A count, then that many elements. */
    public static Vector parseList(ByteStream stream)
    {
        // A count of 0 gives an empty Vector; an element that fails to parse throws out of the
        // loop, so no partial list is returned.
        int n = stream.readVarInt();
        Vector list = new Vector();
        for (int i = 0; i < n; i++)
        {
            list.addElement(parse(stream));
        }
        return list;
    }
}
