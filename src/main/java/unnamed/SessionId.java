/*
 * Packet of type 16 with three var-int fields: id, status and sessionType, written and read in
 * that order.
 */
package unnamed;

/**
 * Type 16: the session number of a reply and its status (0 = OK).
 */
public final class SessionId extends Packet
{
    public int id;
    public int status;
    public int sessionType;

    /**
     * Both constructors that take values leave sessionType at 0, and this one also leaves status
     * at 0. writeTo still writes all three fields.
     */
    public SessionId(int id)
    {
        super((byte) 16);
        this.id = id;
    }

    public SessionId(int id, int status)
    {
        super((byte) 16);
        this.id = id;
        this.status = status;
    }

    public SessionId(ByteStream stream)
    {
        super((byte) 16);
        id = stream.readVarInt();
        status = stream.readVarInt();
        sessionType = stream.readVarInt();
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeVarInt(id);
        writer.writeVarInt(status);
        writer.writeVarInt(sessionType);
    }
}
