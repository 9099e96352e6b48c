package bank;

/**
 * Fixed-size string list filled in order; allocate() must be called before append().
 */
public final class StringArray
{
	public String[] items;
	private int position;

	public final void append(String str)
	{
		// Throws ArrayIndexOutOfBoundsException once more strings are appended than allocated.
		items[(position++)] = str;
	}

	public final String join()
	{
		String result = "";
		// Unfilled slots are null and appear as "null" in the joined text.
		for (int i = 0; i < items.length; i++)
		{
			result = result + items[i];
		}
		return result;
	}

	public final String joinResolved(TemplateEngine engine, boolean flag)
	{
		String result = "";
		for (int i = 0; i < items.length; i++)
		{
			String text = items[i];
			// A slot never filled adds nothing, as getResolved does not expand it either.
			if (text != null)
			{
				result = result + engine.expandTemplate(text, false);
			}
		}
		return result;
	}

	public final String getResolved(int index, TemplateEngine engine, boolean flag)
	{
		String text = items[index];
		// A slot never filled returns null instead of being expanded.
		if (text == null)
		{
			return null;
		}
		return engine.expandTemplate(text, false);
	}

	public final int size()
	{
		return items.length;
	}

	public final void allocate(int count)
	{
		position = 0;
		items = new String[count];
	}
}
