// Stand-in for the WMA 1.1 (JSR 120) interface javax.wireless.messaging.MessageListener, which
// the emulator lacks.
package javax.wireless.messaging;

public interface MessageListener
{
    public void notifyIncomingMessage(MessageConnection connection);
}
