package unnamed;

/**
 * Anything carried in a message: writeTo writes the tag, then the body.
 */
public abstract class MessageElement
{
    public abstract void writeTo(DataWriter writer);

    /**
     * A null string becomes an empty StringParam, so writeString never gets null.
     */
    public static MessageElement wrap(String s)
    {
        return new StringParam(s == null ? "" : s);
    }
}
