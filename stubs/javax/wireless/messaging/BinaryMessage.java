// Stand-in for the WMA 1.1 (JSR 120) interface javax.wireless.messaging.BinaryMessage, which the
// emulator lacks. Only the members the program calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message
{
    public byte[] getPayloadData();

    public void setPayloadData(byte[] data);
}
