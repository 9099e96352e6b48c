/*
 * Sends a request as a text SMS. It reuses SmsSender's address parsing and send, and overrides
 * only newMessage, which builds a TextMessage from the config's buildText instead of a binary
 * body.
 */
package unnamed;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the request text as one text SMS.
 */
public class TextSmsSender extends SmsSender
{
    public TextSmsSender(String name, RequestConfig config)
    {
        super(name, config);
    }

    protected Message newMessage(MessageConnection sms)
    {
        // The caller's send opens and closes the connection; this method only builds the message.
        TextMessage message = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(config.buildText());
        return message;
    }
}
