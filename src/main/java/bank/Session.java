/*
 * Sends one confirmed request off the UI thread: start shows the waiting form and runs run on a
 * new thread, which calls the task's send and then chooses the next screen. The cancelled flag is
 * shared between that thread and the UI thread, where Back calls cancel. run checks the flag after
 * send returns or throws, so a cancelled send shows nothing further.
 */
package bank;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.FormWrapper;
import unnamed.SmsHandler;
import unnamed.SmsTask;

/**
 * The send screen of a confirmed request: shows "sending", runs the task on its own thread, then
 * shows the reply handler's page, or a FormPage with the outcome.
 */
public final class Session implements Page, Runnable, CommandListener
{
    private Page previous;
    private Page next;
    private PaymentForm form;

    SmsTask task;

    private FormWrapper sendingForm;
    private boolean cancelled;

    Session(Page previous, Page next, PaymentForm form, SmsTask task, String message)
    {
        this.previous = previous;
        this.next = next;
        this.form = form;
        this.task = task;
        sendingForm = new FormWrapper(MBank.appTitle);
        sendingForm.append(Strings.get("$TSending", "Отправка запроса..."));
        sendingForm.addCommand(MBank.backCommand);
        sendingForm.setCommandListener(this);
    }

    void start()
    {
        // Reset so that a Session started again after a cancel can still show its result.
        cancelled = false;
        MBank.setCurrent(sendingForm);
        new Thread(this).start();
    }

    void cancel()
    {
        // Set before task.cancel so that, if cancelling makes send throw, run already sees the
        // flag and returns without showing an error page.
        cancelled = true;
        task.cancel();
    }

    public void run()
    {
        try
        {
            task.send();
        }
        catch (Exception e)
        {
            if (cancelled)
            {
                return;
            }
            MBank.statusMessage = Strings.get("$TSendErr", "Запрос не отправлен:") + " " + e.toString();
            new FormPage(previous, form, task).show();
            return;
        }
        if (cancelled)
        {
            return;
        }
        MBank.statusMessage = Strings.get("$TSent", "Запрос отправлен");
        if (next instanceof SmsHandler)
        {
            next.show();
            task.deliver();
        }
        else
        {
            // When next is not an SmsHandler, the listener's handler is cleared and a FormPage
            // that leads on to next is shown instead.
            MBank.smsListener.handler = null;
            new FormPage(next, previous, task).show();
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Back while sending cancels and returns to the confirm form
        cancel();
        MBank.setCurrent(form.getDisplayable());
    }

    public void show()
    {
        MBank.setCurrent(sendingForm);
    }

    public void onVisibility(boolean value)
    {
    }

    public void goBack()
    {
        MBank.setCurrent(sendingForm);
    }

    public Displayable getDisplayable()
    {
        return sendingForm;
    }
}
