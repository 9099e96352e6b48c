package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Writes the encodings that ByteStream reads. A write error throws FormException.
 */
public final class DataWriter
{
    private OutputStream out;

    public DataWriter()
    {
        // toByteArray() works only with this constructor; it casts the stream to
        // ByteArrayOutputStream.
        this.out = new ByteArrayOutputStream();
    }

    /** Writes straight through to the stream. */
    public DataWriter(OutputStream out)
    {
        this.out = out;
    }

    public static byte[] encodeString(String s)
    {
        if (s == null)
        {
            s = "";
        }
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform default charset when UTF-8 is not supported.
            return s.getBytes();
        }
    }

    public void writeByte(byte b)
    {
        try
        {
            out.write(b);
        }
        catch (IOException e)
        {
            throw new FormException(e.toString());
        }
    }

    /** Raw bytes, with no length. */
    public void writeBytes(byte[] b)
    {
        try
        {
            out.write(b, 0, b.length);
        }
        catch (IOException e)
        {
            throw new FormException(e.toString());
        }
    }

    public void writeVarInt(int value)
    {
        // Low 7 bits first, with the high bit set on every byte but the last. 300 gives AC 02, and
        // -1 gives ff ff ff ff 0f.
        while ((value & ~0x7f) != 0)
        {
            writeByte((byte) ((value & 0x7f) | 0x80));
            // The unsigned shift lets a negative value end the loop.
            value >>>= 7;
        }
        writeByte((byte) value);
    }

    /** Length and bytes; null is written as empty. */
    public void writeByteArray(byte[] b)
    {
        if (b == null)
        {
            // null is written as length 0 and reads back as an empty array.
            b = new byte[0];
        }
        writeVarInt(b.length);
        writeBytes(b);
    }

    /** Length and UTF-8 bytes; null is written as "". */
    public void writeString(String s)
    {
        writeByteArray(encodeString(s));
    }

    /** Count, then each MessageElement as tag and body. */
    public void writeList(Vector elements)
    {
        // The count is written before the elements are cast, so a non-MessageElement entry fails
        // after the count is already out.
        writeVarInt(elements.size());
        for (int i = 0; i < elements.size(); i++)
        {
            ((MessageElement) elements.elementAt(i)).writeTo(this);
        }
    }

    public byte[] toByteArray()
    {
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
