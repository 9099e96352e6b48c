/*
 * Resolves each template token to the settings value of that name, percent-encoded, and ignores
 * the token's other arguments.
 */
package bank;

import java.io.UnsupportedEncodingException;

final class UrlEncoder
     extends TemplateEngine
{
    UrlEncoder(ImageDownloader owner)
    {
    }

    public final String resolveToken(String name, boolean marked, String fallback)
    {
        return urlEncode(MBank.settings.get(name, ""));
    }

    /**
     * Percent-encodes the UTF-8 bytes; letters, digits, '.' and '-' stay as is.
     */
    private static String urlEncode(String str)
    {
        if (str == null)
        {
            return "";
        }

        final StringBuffer sb = new StringBuffer(str.length() * 6 + 4);

        try
        {
            final byte[] bytes = str.getBytes("utf-8");
            for (int i = 0; i < bytes.length; i++)
            {
                // Bytes are signed, so non-ASCII bytes turn into large chars and the & 0xff brings
                // them back to 0..255. For example, a space gives "%20", byte 0x0A gives "%0a",
                // and "é" gives "%c3%a9".
                final char c = (char) (bytes[i]);
                if ((c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') ||
                    (c == '.') || (c == '-'))
                {
                    sb.append(c);
                }
                else
                {
                    final String hex = Integer.toHexString(((int) c) & 0xff);
                    if (hex.length() < 2)
                    {
                        sb.append("%0");
                    }
                    else
                    {
                        sb.append('%');
                    }
                    sb.append(hex);
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return "EncodeError:" + str;
        }

        return sb.toString();
    }

}
