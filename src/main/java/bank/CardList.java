package bank;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * A card list element (type 7): the records of a card store, then the extra rows, then the "add"
 * row when addLabel is set. It is also the model of a MenuScreen.
 */
public final class CardList extends MenuElement
{
	/** Settings key the selected card's value is saved under. */
	String settingKey;
	/** Token name the form resolves to the selected card. */
	String key;
	/** Card store name. */
	String pattern;
	/** The "#" pattern: the card picked in the current MenuScreen is used, not shown or saved. */
	boolean shared = false;
	String addLabel;
	/** Shown when there is nothing to pick; "form:KEY" opens that form instead. */
	String emptyMessage;
	/** ChoiceGroup type; 4 is POPUP, anything else EXCLUSIVE. */
	int choiceType;
	/** RecordTriple rows shown after the records. */
	Vector extraItems = new Vector();
	CardStore store;
	ChoiceGroup choice;
	/**
	 * -1 until buildChoice records the store's revision and saved index; isDirty compares against
	 * these.
	 */
	private int builtRevision = -1;
	private int builtIndex = -1;

	/**
	 * Opens the card store named by pattern and reads its records.
	 */
	void finish()
	{
		try
		{
			store = CardStore.open(pattern);
			reload();
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Reads the store's records again, in enumeration order, into store.records.
	 */
	void reload()
	{
		// The count is known only after enumerating, so records collect in a Vector first. An
		// exception part-way keeps the records read so far.
		Vector found = new Vector();
		try
		{
			RecordEnumeration e = store.enumerate();
			while (e.hasNextElement())
			{
				found.addElement(new StoredRecord(e.nextRecord(), store));
			}
			e.destroy();
		}
		catch (RecordStoreException ex)
		{
		}
		store.records = new StoredRecord[found.size()];
		found.copyInto(store.records);
	}

	/**
	 * True when the store changed or its saved selection moved since the last buildChoice, so the
	 * ChoiceGroup needs rebuilding.
	 */
	boolean isDirty()
	{
		return store.getRevision() != builtRevision || store.getItemIndex() != builtIndex;
	}

	void clearDirty()
	{
		builtRevision = store.getRevision();
		builtIndex = store.getItemIndex();
	}

	/**
	 * Builds a new ChoiceGroup of the rows with the store's saved row selected, and keeps it in
	 * choice and item.
	 */
	ChoiceGroup buildChoice()
	{
		// Reloading first makes row i match store.records[i]; selectedRecord, isExtraSelected and
		// isAddSelected rely on this row order.
		reload();
		int type = choiceType == Choice.POPUP ? Choice.POPUP : Choice.EXCLUSIVE;
		choice = new ChoiceGroup(label, type);
		for (int i = 0; i < store.records.length; i++)
		{
			choice.append(store.records[i].formatAt(i), null);
		}
		for (int i = 0; i < extraItems.size(); i++)
		{
			choice.append(((RecordTriple)extraItems.elementAt(i)).name, null);
		}
		if (addLabel != null && !addLabel.equals(""))
		{
			choice.append(addLabel, null);
		}
		// A saved index outside the rows, such as -1 or one past a deleted record, leaves the
		// group's default selection.
		selectIndex(choice, store.getItemIndex(), true, choiceType == Choice.POPUP);
		item = choice;
		clearDirty();
		return choice;
	}

	StoredRecord selectedRecord()
	{
		int sel = selectedIndexOf(choice);
		// Extra and add rows come after the records, so their indices fall outside records and
		// give null.
		if (sel < 0 || sel >= store.records.length)
		{
			return null;
		}
		return store.records[sel];
	}

	/**
	 * The value of the selected card: its id, or "000" when no card is selected.
	 */
	String selectedValue()
	{
		StoredRecord record = selectedRecord();
		return record == null ? "000" : record.text;
	}

	String currentLabel()
	{
		// Needs a selected row, since -1 is not a valid index for getString.
		return choice.getString(selectedIndexOf(choice));
	}

	void saveSelection()
	{
		store.setItemIndex(selectedIndexOf(choice));
	}

	boolean isEmpty()
	{
		return store.records == null || store.records.length == 0;
	}

	boolean isAddSelected()
	{
		// The add row is always last: 3 records and 2 extra rows put it at index 5.
		return addLabel != null && !addLabel.equals("")
				&& selectedIndexOf(choice) == store.records.length + extraItems.size();
	}

	boolean isExtraSelected()
	{
		int sel = selectedIndexOf(choice);
		return sel >= store.records.length && sel < store.records.length + extraItems.size();
	}

	/**
	 * Opens the store's card editor; it returns to from, or to back when no card exists.
	 */
	void openEditor(FormScreen from, Page back)
	{
		store.owner.startChain(from, back);
	}

	static void selectIndex(ChoiceGroup group, int index, boolean selected, boolean popup)
	{
		if (index >= 0 && index < group.size())
		{
			group.setSelectedIndex(index, selected);
		}
	}

	/**
	 * Returns -1 when nothing is selected.
	 */
	static int selectedIndexOf(ChoiceGroup group)
	{
		if (group == null)
		{
			return -1;
		}
		return group.getSelectedIndex();
	}
}
