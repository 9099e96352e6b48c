package unnamed;

/**
 * Reply handler of a form request sent over HTTP, tied to its confirm form.
 */
public class HttpFormSender extends FormSender
{
    private bank.PaymentForm form;

    public HttpFormSender(bank.Page backScreen, bank.Page homeScreen, bank.Page errorScreen,
        bank.PaymentForm form)
    {
        super(backScreen, homeScreen, errorScreen);
        this.form = form;
    }

    /**
     * Replaces the confirm form given to the constructor.
     */
    public void attach(bank.PaymentForm form)
    {
        this.form = form;
    }
}
