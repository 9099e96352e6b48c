/*
 * Type 7 packet carrying a varint-length-prefixed byte block, read from and written to streams
 * identically.
 */
package unnamed;

public final class MenuMessage extends Packet {
	public byte[] payload = null;

	public MenuMessage(ByteStream stream) {
		super((byte)7);
		payload = stream.readBytes(stream.readVarInt());
	}

	public final void writeTo(DataWriter writer) {
		writer.writeByte((byte)7);
		writer.writeVarInt(payload.length);
		writer.writeBytes(payload);
	}
}
