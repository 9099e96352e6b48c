package unnamed;

/**
 * Type 12: a seed for the random generator; empty on the wire means null.
 */
public final class BinaryBlock extends Packet
{
    public byte[] seed;

    public BinaryBlock(byte[] seed)
    {
        super((byte) 12);
        this.seed = seed;
    }

    public BinaryBlock(ByteStream stream)
    {
        super((byte) 12);
        seed = stream.readByteArray();
        // A zero-length seed reads back as null. writeByteArray writes null as empty, so null
        // round-trips.
        if (seed.length == 0)
        {
            seed = null;
        }
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeByteArray(seed);
    }
}
