package unnamed;

import java.util.Vector;

/**
 * A request: header, elements (the packet, then the session number) and kind.
 */
public final class Message
{
    public Credentials header;
    public Vector elements;
    /**
     * kind goes out as one byte, so only its low 8 bits survive.
     */
    public int kind;

    public Message(Credentials header, Vector elements, int kind)
    {
        this.header = header;
        this.elements = elements;
        this.kind = kind;
    }
}
