package unnamed;

/**
 * A confirm task kind that FormPage tells apart (Back goes to the fallback page); nothing builds one.
 */
public abstract class SmsConfirmTask extends SmsTask
{
    /**
     * Passes address and config through; subclasses supply send().
     */
    public SmsConfirmTask(String address, RequestConfig config)
    {
        super(address, config);
    }
}
