/*
 * Packet of type 14 carrying a single status byte, written after the type byte and read back as
 * one byte by the stream constructor.
 */
package unnamed;

/**
 * Type 14: a PIN change request, and the bank's confirmation.
 */
public final class PinChangePacket extends Packet
{
    public byte status;

    public PinChangePacket(byte status)
    {
        super((byte) 14);
        this.status = status;
    }

    public PinChangePacket(ByteStream stream)
    {
        super((byte) 14);
        status = stream.readByte();
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeByte(status);
    }
}
