/*
 * Resolves template tokens against a ListScreen: _name, _templateid, _type, _caption and _help map
 * to its fields, and any other token is looked up in settings with the given fallback.
 */
package bank;

public final class TemplateValues extends TemplateEngine
{
	private final ListScreen source;

	public TemplateValues(ListScreen source)
	{
		this.source = source;
	}

	public final String resolveToken(String token, boolean flag, String fallback)
	{
		if (token.equals("_name"))
		{
			return source.title;
		}
		if (token.equals("_templateid"))
		{
			return source.name;
		}
		if (token.equals("_type"))
		{
			return "" + source.formType;
		}
		if (token.equals("_caption"))
		{
			return source.listName;
		}
		if (token.equals("_help"))
		{
			return source.text;
		}
		return MBank.settings.get(token, fallback);
	}
}
