package unnamed;

import javax.microedition.lcdui.Form;

/**
 * The form the screens and dialogs show; a null text is not appended.
 */
public class FormWrapper extends Form
{
	public FormWrapper(String title)
	{
		super(title);
	}

	/**
	 * A null text appends nothing and returns -1; other text goes to Form.append.
	 */
	public int append(String text)
	{
		if (text == null)
		{
			return -1;
		}
		return super.append(text);
	}
}
