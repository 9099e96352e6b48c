// Stand-in for the WMA 1.1 (JSR 120) interface javax.wireless.messaging.TextMessage, which the
// emulator lacks. Only the members the program calls.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    public String getPayloadText();

    public void setPayloadText(String text);
}
