package unnamed;

/**
 * A request with a cached body.
 */
public abstract class BaseRequest extends RequestConfig
{
    /**
     * Never set by this class; it stays null until a subclass assigns it.
     */
    protected byte[] body;

    protected BaseRequest(bank.TemplateEngine params, bank.TextElement target)
    {
        this.params = params;
        this.target = target;
    }
}
