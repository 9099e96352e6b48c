package bank;

import unnamed.ByteStream;

/**
 * One option of a choice element (types 5 and 6).
 */
public final class ChoiceOption
{
	/** The text shown. */
	String text;
	/** Type 6: the value selected; type 5: the initial state, "true" or other. */
	String value;
	/** Type 6: the value sent in favourite (#) mode. */
	String altValue;
	/** Type 5: "", a settings key, or "hashtable;SET;KEY". */
	String settingKey = "";
	String iconKey;

	ChoiceOption(String text, String value)
	{
		this.text = text;
		this.value = value;
		// Without a third string, the favourite value is the selected value itself.
		this.altValue = value;
	}

	/**
	 * Reads S text, S value, S third: the setting key for type 5, the favourite value for type 6.
	 */
	ChoiceOption(ByteStream stream, int elementType)
	{
		text = stream.readString();
		value = stream.readString();
		String third = stream.readString();
		if (elementType == 5)
		{
			settingKey = third;
			// Type 5 has no separate favourite value, so altValue mirrors value.
			altValue = value;
		}
		else
		{
			altValue = third;
		}
	}
}
