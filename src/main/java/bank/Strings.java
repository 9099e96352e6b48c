/*
 * Looks up display texts in three layers. The settings come first, and they themselves fall back
 * to application properties. Next is a table parsed lazily from /strings.txt on the first lookup
 * that reaches it, and last is the caller's default.
 */
package bank;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.ByteStream;

/**
 * The program's texts. A key is looked up in the settings first (the bank may send texts), then
 * in the bundled /strings.txt (UTF-8 "key=value" lines, "\n" for a line break).
 */
public final class Strings
{
    private static Hashtable table;

    public static String get(String key)
    {
        return get(key, "");
    }

    public static String get(String key, String def)
    {
        if (MBank.settings != null)
        {
            String value = MBank.settings.get(key);
            if (value != null)
            {
                return value;
            }
        }
        if (table == null)
        {
            load();
        }
        String value = (String) table.get(key);
        if (value != null)
        {
            return value;
        }
        return def;
    }

    /**
     * Reads /strings.txt again. A missing resource leaves an empty table.
     */
    static void load()
    {
        // Filled as a local and published only at the end, so a lookup never sees a half-read
        // table; an IOException leaves it empty but still assigned, so the file is not read again
        // on later lookups.
        Hashtable t = new Hashtable();
        try
        {
            ByteStream in = MBank.openResource("/strings.txt");
            String[] lines = MBank.split(ByteStream.decodeString(in.readBytes(in.available())), "\n");
            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i];
                if (line.endsWith("\r"))
                {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines with an empty key; only the first '='
                // splits, so the line a=b=c maps a to b=c.
                if (eq > 0 && !line.startsWith("#"))
                {
                    t.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
                }
            }
        }
        catch (IOException ex)
        {
        }
        table = t;
    }

    private static String unescape(String s)
    {
        if (s.indexOf('\\') == -1)
        {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A backslash before n gives a line break, and before any other character gives that
            // character, so a doubled backslash yields one backslash; a lone backslash at the very
            // end is kept as is.
            if (c == '\\' && i + 1 < s.length())
            {
                c = s.charAt(++i);
                if (c == 'n')
                {
                    c = '\n';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
