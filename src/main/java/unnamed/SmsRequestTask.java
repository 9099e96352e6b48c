package unnamed;

/**
 * A request task kind that FormPage tells apart (caption first); nothing builds one.
 */
public abstract class SmsRequestTask extends SmsTask
{
    /**
     * Passes address and config through; subclasses supply send().
     */
    public SmsRequestTask(String address, RequestConfig config)
    {
        super(address, config);
    }
}
