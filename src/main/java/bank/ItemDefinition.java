/*
 * Describes one form input field: name, length limits, caption, help, value, hint, format and
 * default.
 */
package bank;

public final class ItemDefinition extends MenuElement
{
	String name;
	int constraints;
	int maxLength;
	public int minLength;
	String caption;
	String help;
	String value;
	String hint;
	String format;
	String defaultValue;
	boolean hidden = false;
}
