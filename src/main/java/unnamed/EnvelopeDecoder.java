/*
 * Decodes a reply body: it checks the kind byte, decrypts the byte array that follows with the
 * helper in the chosen mode, and parses the plaintext as a list of packets.
 */
package unnamed;

import bank.CipherHelper;

/**
 * Reads a reply written by Envelope.toBytes.
 */
public final class EnvelopeDecoder
{
    public static Envelope decode(byte[] body, CipherHelper helper, boolean alternate)
    {
        // The mode must be set before the decrypt call below uses it.
        helper.setMode(alternate ? 1 : 0);
        ByteStream in = new ByteStream(body);
        int kind = in.readUnsignedByte();
        if (kind != 6)
        {
            throw new MessageException("kind " + kind);
        }
        byte[] plain = helper.decrypt(in.readByteArray());
        return new Envelope(BlockFactory.parseList(new ByteStream(plain)));
    }
}
