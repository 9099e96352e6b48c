package bank;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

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
        Hashtable t = new Hashtable();
        try
        {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            if (in != null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0)
                {
                    out.write(buf, 0, n);
                }
                in.close();
                String text = new String(out.toByteArray(), "UTF-8");
                int start = 0;
                while (start < text.length())
                {
                    int end = text.indexOf('\n', start);
                    if (end == -1)
                    {
                        end = text.length();
                    }
                    String line = text.substring(start, end);
                    start = end + 1;
                    if (line.endsWith("\r"))
                    {
                        line = line.substring(0, line.length() - 1);
                    }
                    int eq = line.indexOf('=');
                    if (eq > 0 && !line.startsWith("#"))
                    {
                        t.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
                    }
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
