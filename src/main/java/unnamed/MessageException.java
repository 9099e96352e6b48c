package unnamed;

/**
 * An envelope that parses but cannot be accepted.
 */
public class MessageException extends FormException
{
    public MessageException(String message)
    {
        super(message);
    }
}
