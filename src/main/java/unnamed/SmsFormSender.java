package unnamed;

/**
 * Reply handler of a form request sent by SMS.
 */
public class SmsFormSender extends FormSender
{
    /**
     * Adds nothing; all handling comes from FormSender.
     */
    public SmsFormSender(bank.Page backScreen, bank.Page homeScreen, bank.Page errorScreen)
    {
        super(backScreen, homeScreen, errorScreen);
    }
}
