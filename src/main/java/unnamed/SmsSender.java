/*
 * Sends a request as a single binary SMS. The constructor derives the number caption from the
 * address. send opens a MessageConnection, sends the message that newMessage builds, and always
 * closes the connection. A failed open of an address with a port sets the shared portsUnsupported
 * flag before the error is rethrown.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

/**
 * Sends the request body as one binary SMS to "sms://NUMBER[:PORT]".
 */
public class SmsSender extends SmsTask
{
    public SmsSender(String name, RequestConfig config)
    {
        super(name, config);
        // the caption is the number alone
        String number = name.substring(name.indexOf(':') + 1);
        if (number.startsWith("//"))
        {
            number = number.substring(2);
        }
        if (number.indexOf(':') != -1)
        {
            number = number.substring(0, number.indexOf(':'));
        }
        caption = number;
    }

    public void send() throws IOException
    {
        MessageConnection sms;
        try
        {
            sms = (MessageConnection) Connector.open(address);
        }
        catch (IOException e)
        {
            // a ported address that cannot be opened: the next try goes without the port
            if (address.lastIndexOf(':') > address.indexOf(':'))
            {
                portsUnsupported = true;
            }
            throw e;
        }
        connection = sms;
        try
        {
            // cancel in the finally block closes the connection whether or not the send throws.
            sms.send(newMessage(sms));
        }
        finally
        {
            cancel();
        }
    }

    /**
     * Subclasses override this to change the message kind; here the payload is the config's body
     * bytes.
     */
    protected Message newMessage(MessageConnection sms)
    {
        BinaryMessage message = (BinaryMessage) sms.newMessage(MessageConnection.BINARY_MESSAGE);
        message.setPayloadData(config.buildBody());
        return message;
    }
}
