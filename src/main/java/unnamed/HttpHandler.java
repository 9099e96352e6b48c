package unnamed;

/**
 * Takes an HTTP reply body into the registered reply handler, where binary SMS replies go too.
 */
public class HttpHandler
{
    public HttpHandler()
    {
    }

    /**
     * HTTP replies take the same handler and processing as incoming SMS.
     */
    public void handleReply(byte[] body)
    {
        bank.MBank.smsListener.currentHandler().processPayload(body);
    }
}
