package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads varints (unsigned LEB128), length-prefixed UTF-8 strings and byte arrays. Running out of
 * data or a bad length throws BadMessageFormatException.
 */
public final class ByteStream
{
    private byte[] data;

    /** Bytes consumed so far; also the read position. */
    public int bytesRead = 0;

    public ByteStream(byte[] data)
    {
        this.data = data;
    }

    /** Reads the whole stream at once; a read error throws BadMessageFormatException. */
    public ByteStream(InputStream in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        try
        {
            int n;
            // The loop stops at -1 (end) and also on a read that returns 0 bytes.
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
        }
        catch (IOException e)
        {
            throw new BadMessageFormatException();
        }
        this.data = out.toByteArray();
    }

    public static String decodeString(byte[] b)
    {
        try
        {
            return new String(b, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform default charset when UTF-8 is not supported.
            return new String(b);
        }
    }

    public int available()
    {
        return data.length - bytesRead;
    }

    /** The next byte as 0..255, or -1 at the end. */
    public int read()
    {
        // At the end this returns -1 instead of throwing, unlike readByte().
        if (bytesRead >= data.length)
        {
            return -1;
        }
        return data[bytesRead++] & 0xff;
    }

    public byte readByte()
    {
        if (bytesRead >= data.length)
        {
            throw new BadMessageFormatException();
        }
        return data[bytesRead++];
    }

    public int readUnsignedByte()
    {
        return readByte() & 0xff;
    }

    public int readVarInt()
    {
        int value = 0;
        int shift = 0;
        int b;
        do
        {
            // Allows at most 5 bytes (shifts 0..28). Bits shifted past 32 are lost, so a long
            // value can wrap negative. 0xAC 0x02 gives 300.
            if (shift > 28)
            {
                throw new BadMessageFormatException();
            }
            b = readUnsignedByte();
            value |= (b & 0x7f) << shift;
            shift += 7;
        }
        while ((b & 0x80) != 0);
        return value;
    }

    public byte[] readBytes(int n)
    {
        // Also catches a negative length from a wrapped varint.
        if (n < 0 || n > available())
        {
            throw new BadMessageFormatException();
        }
        byte[] b = new byte[n];
        System.arraycopy(data, bytesRead, b, 0, n);
        bytesRead += n;
        return b;
    }

    public byte[] readByteArray()
    {
        return readBytes(readVarInt());
    }

    public String readString()
    {
        return decodeString(readByteArray());
    }

    /** The bytes up to '\n' (not included) or the end, as UTF-8. */
    public String readLine()
    {
        int start = bytesRead;
        int end = start;
        while (end < data.length && data[end] != '\n')
        {
            end++;
        }
        byte[] b = new byte[end - start];
        System.arraycopy(data, start, b, 0, b.length);
        // Skips the '\n' itself; a '\r' before it stays in the line.
        bytesRead = end < data.length ? end + 1 : end;
        return decodeString(b);
    }
}
