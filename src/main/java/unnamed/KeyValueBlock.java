package unnamed;

import java.util.Hashtable;

/**
 * A count, then (string key, string value) pairs.
 */
public final class KeyValueBlock
{
    private Hashtable values = new Hashtable();

    /**
     * A count of zero leaves the table empty.
     */
    public KeyValueBlock(byte[] data)
    {
        ByteStream stream = new ByteStream(data);
        int n = stream.readVarInt();
        for (int i = 0; i < n; i++)
        {
            String key = stream.readString();
            // Pairs go in stream order, so a repeated key keeps its last value.
            values.put(key, stream.readString());
        }
    }

    /** The value, or null. */
    public String get(String key)
    {
        return (String) values.get(key);
    }
}
