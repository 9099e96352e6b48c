/*
 * Menu element holding a choice list's options, title, key, selected index and visible count.
 */
package bank;

import java.util.Vector;

public final class ChoiceData extends MenuElement
{
	Vector items = new Vector();
	String title;
	String key;
	int selectedIndex;
	int visibleCount;
}
