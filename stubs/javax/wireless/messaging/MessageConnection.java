// Stand-in for the WMA 1.1 (JSR 120) interface javax.wireless.messaging.MessageConnection, which
// the emulator lacks. Only the members the program calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection
{
    public static final String TEXT_MESSAGE = "text";

    public static final String BINARY_MESSAGE = "binary";

    public Message newMessage(String type);

    public Message newMessage(String type, String address);

    public void send(Message message) throws IOException;

    public Message receive() throws IOException;

    public void setMessageListener(MessageListener listener) throws IOException;
}
