package bank;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import unnamed.ByteStream;
import unnamed.MenuList;

/**
 * A list of screens (menu type 2); MenuScreen and HistoryScreen build on it. Selecting a row opens
 * that child screen.
 */
public class ListScreen extends BaseScreen
{
	/**
	 * Browsing to pick a form for the favourites: forms get the add caption, and their submit
	 * opens FavoriteAddForm.
	 */
	public static boolean favoritesMode = false;
	/** Set while the favourites browse goes on; FavoriteAddForm clears it on saving. */
	public static boolean navigating = false;

	public Vector children = new Vector();
	public List listView;
	/** Set while the list shows search results. */
	public boolean showingSearch = false;
	/** The children shown, one per list row (hidden ones left out). */
	private Vector rows = new Vector();
	/** The "hideForms" setting the list was built with. */
	private String builtHidden;

	public ListScreen(Page parent)
	{
		super(parent);
	}

	/**
	 * Reads the base fields, the commands, then V count and that many child screens. Screens of
	 * type 6 come back null and are left out.
	 */
	void loadFrom(ByteStream s)
	{
		super.loadFrom(s);
		readCommands(s);
		int n = s.readVarInt();
		children = new Vector();
		for (int i = 0; i < n; i++)
		{
			BaseScreen child = BaseScreen.readScreen(s, this);
			if (child != null)
			{
				children.addElement(child);
			}
		}
	}

	public void release()
	{
		for (int i = 0; i < children.size(); i++)
		{
			((BaseScreen)children.elementAt(i)).release();
		}
		listView = null;
		super.release();
	}

	/**
	 * A child is hidden when its setting "hideForm_NAME" is "true", or when the last
	 * "hideForm_NAME,VALUE;" entry of setting "hideForms" has the value "true".
	 */
	private static boolean isHidden(BaseScreen child)
	{
		String key = "hideForm_" + child.name;
		if ("true".equals(MBank.settings.get(key, "")))
		{
			return true;
		}
		// The leading ';' lets the first entry match the ";KEY," search like the others.
		String all = ";" + MBank.settings.get("hideForms", "");
		int at = all.lastIndexOf(";" + key + ",");
		if (at < 0)
		{
			return false;
		}
		// Skips ';', the key and ','. For example, key "hideForm_A" (10 chars) found at 0 gives a
		// value starting at 12.
		int from = at + key.length() + 2;
		int to = all.indexOf(';', from);
		return "true".equals(to < 0 ? all.substring(from) : all.substring(from, to));
	}

	/**
	 * Builds a new list with one row per shown child, its title and icon, and adds the buttons.
	 */
	public void buildList()
	{
		// Kept so buildDisplayable can rebuild when this setting changes.
		builtHidden = MBank.settings.get("hideForms", "");
		listView = new MenuList(listName, List.IMPLICIT);
		// rows maps list indices to children, because hidden children leave gaps in the list.
		rows = new Vector();
		for (int i = 0; i < children.size(); i++)
		{
			BaseScreen child = (BaseScreen)children.elementAt(i);
			if (isHidden(child))
			{
				continue;
			}
			Image icon = null;
			try
			{
				// An icon that fails to load leaves the row without one.
				icon = getIcon(child.iconKey);
			}
			catch (Exception e)
			{
			}
			listView.append(child.title, icon);
			rows.addElement(child);
		}
		addCommandsTo(listView);
	}

	public Displayable buildDisplayable()
	{
		// Only the hideForms setting is compared here; a hideForm_NAME setting takes effect at the
		// next build.
		if (listView == null || !MBank.settings.get("hideForms", "").equals(builtHidden))
		{
			buildList();
		}
		return listView;
	}

	public void onVisibility(boolean visibility)
	{
		if (visibility)
		{
			show();
		}
	}

	/**
	 * Shows the list again. A finished favourites browse ends favourites mode.
	 */
	public void goBack()
	{
		if (favoritesMode && !navigating)
		{
			favoritesMode = false;
		}
		if (listView != null)
		{
			addCommandsTo(listView);
		}
		super.goBack();
	}

	/**
	 * Starts (on) or ends the favourites browse from form from: this list is shown with from as
	 * its parent, and the form picked from it is added to favourites on submit.
	 */
	public void addFavorite(FormScreen from, boolean on)
	{
		favoritesMode = on;
		navigating = on;
		if (parent == null)
		{
			// the root keeps no parent; it returns to from through backScreen
			backScreen = from;
			show();
			return;
		}
		setParents(from, from);
	}

	/**
	 * Back: to the parent; on the root, the exit question. Leaving the favourites browse for the
	 * form it started from ends it.
	 */
	private void leave()
	{
		showingSearch = false;
		// Only leaving for a parent that is not a list ends the browse: the starting form, or no
		// parent on the root.
		if (favoritesMode && !(parent instanceof ListScreen))
		{
			favoritesMode = false;
			navigating = false;
			if (parent == null && backScreen != null)
			{
				backScreen.goBack();
				return;
			}
		}
		if (parent == null)
		{
			new MessageAlert(MBank.instance, 0);
			return;
		}
		parent.goBack();
	}

	/**
	 * Opens the child in row idx (not negative). A form is opened fresh, without the values of
	 * an earlier use.
	 */
	protected void openEntry(int idx)
	{
		// An index past the shown rows does nothing.
		if (idx >= rows.size())
		{
			return;
		}
		BaseScreen child = (BaseScreen)rows.elementAt(idx);
		if (child instanceof FormScreen)
		{
			((FormScreen)child).flushParams();
			((FormScreen)child).createForm();
		}
		child.setParents(this, this);
	}

	/**
	 * Runs a button with the selected row idx: Back (0), info (2), OK-like buttons (1, 5, 7) open
	 * the row, submits (4, 10, 11) send with this list's fields as the template values.
	 */
	public void onCommand(MenuItem item, int idx)
	{
		switch (item.id)
		{
			case 0:
				leave();
				break;
			case 2:
				onAlert(item, idx);
				break;
			case 1:
			case 5:
			case 7:
				if (idx >= 0)
				{
					openEntry(idx);
				}
				break;
			case 4:
			case 10:
			case 11:
				launch((TextElement)item, null, new TemplateValues(this), this);
				break;
			default:
				break;
		}
	}

	/**
	 * Info alert: the button's label and hint.
	 */
	public void onAlert(MenuItem item, int idx)
	{
		AlertHolder holder = new AlertHolder(item.command.getLabel(), item.hint, null,
				AlertType.INFO);
		holder.timeout = Alert.FOREVER;
		MBank.showAlert(holder.getAlert(), getDisplayable());
	}

	public void commandAction(Command c, Displayable d)
	{
		MBank.onUserActivity();
		// -1 when there is no list or nothing is selected; SELECT and the OK-like buttons then do
		// nothing.
		int idx = listView == null ? -1 : listView.getSelectedIndex();
		if (c == List.SELECT_COMMAND)
		{
			if (idx >= 0)
			{
				openEntry(idx);
			}
			return;
		}
		for (int i = 0; i < buttons.size(); i++)
		{
			MenuItem item = (MenuItem)buttons.elementAt(i);
			if (item.command == c)
			{
				onCommand(item, idx);
				return;
			}
		}
		// Back is checked after the buttons, so a button holding the same Command takes
		// precedence.
		if (c == MBank.backCommand)
		{
			leave();
		}
	}
}
