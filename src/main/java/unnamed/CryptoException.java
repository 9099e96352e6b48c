package unnamed;

/**
 * A missing key, a wrong PIN or a ciphertext that does not decrypt.
 */
public class CryptoException extends FormException
{
    /**
     * Carries no message, unlike the FormException thrown by DataWriter.
     */
    public CryptoException()
    {
        super();
    }
}
