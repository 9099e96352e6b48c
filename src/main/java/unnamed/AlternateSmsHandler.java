package unnamed;

/**
 * Reply handler kind that makes EnvelopeDecoder use its alternate mode; nothing builds one.
 */
public class AlternateSmsHandler extends SmsHandler
{
    /**
     * Adds no behavior; only the type differs from SmsHandler.
     */
    public AlternateSmsHandler(bank.Page backScreen, bank.Page homeScreen, bank.Page errorScreen)
    {
        super(backScreen, homeScreen, errorScreen);
    }
}
