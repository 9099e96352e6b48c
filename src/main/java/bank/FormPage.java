/*
 * Shows a status form for an SMS task and logs its text. The text joins MBank.statusMessage with
 * the task caption, caption first for request and sender tasks and status first otherwise. Back
 * returns to the previous page and OK goes to the fallback page, while show and goBack both
 * redisplay the form.
 */
package bank;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.SmsConfirmTask;

public final class FormPage implements Page, CommandListener
{
	private unnamed.FormWrapper form;
	private Page fallbackPage;
	private Page backPage;
	private boolean confirmTask;

	FormPage(Page fallback, Page previous, unnamed.SmsTask task)
	{
		confirmTask = false;
		confirmTask = task instanceof SmsConfirmTask;
		fallbackPage = fallback;
		backPage = previous;
		form = new unnamed.FormWrapper(MBank.appTitle);
		String status = MBank.statusMessage;
		String text = task instanceof unnamed.SmsRequestTask || task instanceof unnamed.SmsSender ? (task.caption != null ? task.caption : "") + " " + status : status + (task.caption != null ? " " + task.caption : "");
		form.append(text);
		unnamed.SmsHandler.logSystemMessage(text);
		form.addCommand(MBank.backCommand);
		form.addCommand(MBank.okCommand);
		form.setCommandListener(this);
	}

	public final void onVisibility(boolean value)
	{
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		MBank.onUserActivity();
		if (displayable == form)
		{
			// For a confirm task, Back is handled like OK.
			if (command == MBank.backCommand && !confirmTask)
			{
				backPage.goBack();
			}
			else
			{
				fallbackPage.goBack();
			}
		}
	}

	public final void show()
	{
		MBank.setCurrent(form);
	}

	public final void goBack()
	{
		MBank.setCurrent(form);
	}

	public final Displayable getDisplayable()
	{
		return form;
	}
}
