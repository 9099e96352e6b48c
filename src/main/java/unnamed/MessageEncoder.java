package unnamed;

import bank.CipherHelper;

/**
 * Request layout: byte kind | string identity | string midletId | bytes iv | bytes ciphertext.
 * The plaintext is the list of the message's elements, encrypted with
 * mix(kind, combine(iv, request key)).
 */
public final class MessageEncoder
{
    public static byte[] encode(Message message, CipherHelper helper, String pin, byte[] iv)
    {
        DataWriter plain = new DataWriter();
        plain.writeList(message.elements);
        // decode rebuilds the key as mix(kind, combine(iv, requestKey)), so the kind and iv
        // written below must be exactly the ones passed here.
        byte[] ct = helper.encrypt(plain.toByteArray(), iv, message.kind, pin);

        DataWriter out = new DataWriter();
        // Cast to a byte and read back unsigned: kind 256 would come back as 0.
        out.writeByte((byte) message.kind);
        out.writeString(message.header.identity);
        out.writeString(message.header.midletId);
        out.writeByteArray(iv);
        out.writeByteArray(ct);
        return out.toByteArray();
    }

    /** The clear header of a request. */
    public static Credentials readCredentials(byte[] body)
    {
        ByteStream in = new ByteStream(body);
        // Skips the kind byte; the header is read without decrypting anything.
        in.readUnsignedByte();
        String identity = in.readString();
        return new Credentials(identity, in.readString());
    }

    /** Reads a whole request (bank side); a wrong key throws CryptoException. */
    public static Message decode(byte[] body, byte[] requestKey)
    {
        ByteStream in = new ByteStream(body);
        int kind = in.readUnsignedByte();
        String identity = in.readString();
        Credentials header = new Credentials(identity, in.readString());
        byte[] iv = in.readByteArray();
        byte[] ct = in.readByteArray();
        // The key uses the kind and iv from the clear header, so a changed header byte yields a
        // wrong key.
        byte[] plain = ByteEncoder.decrypt(ct, ByteEncoder.mix(kind, ByteEncoder.combine(iv, requestKey)));
        return new Message(header, BlockFactory.parseList(new ByteStream(plain)), kind);
    }
}
