/*
 * Holds three strings, a code, a label and a value, set by the constructor.
 */
package bank;

public final class StringTriple
{
	public String code;
	public String label;
	public String value;

	public StringTriple(String code, String label, String value)
	{
		new unnamed.Initializer();
		this.code = code;
		this.label = label;
		this.value = value;
	}
}
