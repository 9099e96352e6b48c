// Stand-in for the WMA 1.1 (JSR 120) interface javax.wireless.messaging.Message, which the
// emulator lacks. Only the members the program calls.
package javax.wireless.messaging;

public interface Message
{
    public String getAddress();

    public void setAddress(String address);
}
