package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import bank.MBank;

/**
 * Listens on the device's SMS port and hands each incoming message to the registered reply
 * handler.
 */
public class SmsListener implements MessageListener
{
    /** The reply handler; set by SmsHandler, null when no reply is awaited. */
    public SmsHandler handler;

    private MessageConnection connection;

    /** Opens the server connection "sms://:PORT"; a null url opens nothing. */
    public SmsListener(String url)
    {
        // No connection is opened, and close() then does nothing.
        if (url == null)
        {
            return;
        }
        try
        {
            connection = (MessageConnection) Connector.open(url);
            connection.setMessageListener(this);
        }
        catch (IOException e)
        {
            // The listener stays without a connection and no SMS arrives; nothing is thrown.
            System.out.println("SMS listener not opened: " + e);
            connection = null;
        }
    }

    public void notifyIncomingMessage(final MessageConnection conn)
    {
        // receive() may block, so it runs on its own thread
        new Thread()
        {
            public void run()
            {
                // The handler is looked up when the thread runs, not when the message arrived.
                currentHandler().receiveMessage(conn, null);
            }
        }.start();
    }

    /** The registered handler, or a new one over the start screen when none is registered. */
    SmsHandler currentHandler()
    {
        // Read once, so a handler changed meanwhile does not split this call.
        SmsHandler h = handler;
        if (h == null)
        {
            // Built anew on each call and never stored in handler.
            h = new SmsHandler(MBank.startScreen, MBank.startScreen, MBank.startScreen);
        }
        return h;
    }

    public void close()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
            }
            // Cleared, so a second close does nothing.
            connection = null;
        }
    }
}
