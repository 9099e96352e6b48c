package unnamed;

/**
 * What a transport sends: the body (binary SMS, HTTP) or the text (text SMS) of a request, with
 * the parameters and the button target it was built from.
 */
public abstract class RequestConfig
{
    public bank.TemplateEngine params;

    public bank.TextElement target;

    /**
     * When this is true, text SMS sends buildText(); the defaults are false and null.
     */
    public boolean isTextSmsAllowed()
    {
        return false;
    }

    public abstract byte[] buildBody();

    public String buildText()
    {
        return null;
    }
}
