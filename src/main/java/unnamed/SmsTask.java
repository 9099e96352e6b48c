package unnamed;

import java.io.IOException;

/**
 * A transport that sends one request: binary or text SMS, or HTTP.
 */
public abstract class SmsTask
{
    /** Set when a ported SMS address cannot be opened; the next try goes without the port. */
    public static boolean portsUnsupported = false;

    /** Shown with the status message: the number for SMS, null for HTTP. */
    public String caption;

    protected String address;

    protected RequestConfig config;

    /** The connection while sending, so cancel() can close it. */
    protected javax.microedition.io.Connection connection;

    /**
     * address is the full connection URL the task opens.
     */
    public SmsTask(String address, RequestConfig config)
    {
        this.address = address;
        this.config = config;
    }

    /** Sends the request; blocks until it is sent (HTTP: until the reply is read). */
    public abstract void send() throws IOException;

    /** Hands a reply that came with the sending to its handler. */
    public void deliver()
    {
    }

    public void cancel()
    {
        // Cleared before closing, so a second cancel finds null and closes nothing. Close errors
        // are ignored.
        javax.microedition.io.Connection open = connection;
        connection = null;
        if (open != null)
        {
            try
            {
                open.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
