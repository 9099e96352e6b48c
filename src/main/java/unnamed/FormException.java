package unnamed;

/**
 * A message, record or resource that cannot be read. Unchecked: its callers declare nothing.
 */
public class FormException extends RuntimeException
{
    /**
     * Thrown without detail, so getMessage() returns null.
     */
    public FormException()
    {
        super();
    }

    public FormException(String message)
    {
        super(message);
    }
}
