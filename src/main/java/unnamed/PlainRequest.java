package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * An unencrypted request: the code as text, or as the body [0xFF, 0, UTF-8 code] that marks a
 * plain-text message.
 */
public class PlainRequest extends BaseRequest
{
    private String code;

    public PlainRequest(String code, bank.TemplateEngine params, bank.TextElement target)
    {
        super(params, target);
        this.code = code;
    }

    /**
     * Only this config may go out as a text SMS.
     */
    public boolean isTextSmsAllowed()
    {
        return true;
    }

    public String buildText()
    {
        return code;
    }

    public byte[] buildBody()
    {
        byte[] text;
        try
        {
            text = code.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform charset when UTF-8 is not supported.
            text = code.getBytes();
        }
        // Also kept in body. Example: code "AB" gives [0xFF, 0, 0x41, 0x42], 4 bytes.
        body = new byte[text.length + 2];
        body[0] = (byte) 0xFF;
        body[1] = 0;
        System.arraycopy(text, 0, body, 2, text.length);
        return body;
    }
}
