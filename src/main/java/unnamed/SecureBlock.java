/*
 * Packet of type 2 holding three byte arrays and a midletId. The fields are written after the type
 * byte and read back in the same order: keys, keyParams, passwordKey, then the midletId string.
 */
package unnamed;

/**
 * Type 2: the personalization keys (request key, reply key, salt) and the device's midletId.
 */
public final class SecureBlock extends Packet
{
    public byte[] keys;
    public byte[] keyParams;
    public byte[] passwordKey;
    public StringParam midletId;

    public SecureBlock(byte[] keys, byte[] keyParams, byte[] passwordKey, String midletId)
    {
        super((byte) 2);
        this.keys = keys;
        this.keyParams = keyParams;
        this.passwordKey = passwordKey;
        this.midletId = new StringParam(midletId);
    }

    public SecureBlock(ByteStream stream)
    {
        super((byte) 2);
        keys = stream.readByteArray();
        keyParams = stream.readByteArray();
        passwordKey = stream.readByteArray();
        // midletId is kept as a StringParam, but it travels as a bare string with no element tag;
        // writeTo unwraps it with getValue.
        midletId = new StringParam(stream.readString());
    }

    public void writeTo(DataWriter writer)
    {
        writer.writeByte(type);
        writer.writeByteArray(keys);
        writer.writeByteArray(keyParams);
        writer.writeByteArray(passwordKey);
        writer.writeString(midletId.getValue());
    }
}
