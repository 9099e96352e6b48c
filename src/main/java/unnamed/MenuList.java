package unnamed;

import javax.microedition.lcdui.List;

/**
 * The list a menu screen shows its rows in.
 */
public class MenuList extends List
{
	/**
	 * type is a List choice type, such as List.IMPLICIT.
	 */
	public MenuList(String title, int type)
	{
		super(title, type);
	}
}
