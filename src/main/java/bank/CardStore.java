/*
 * Keeps one shared instance per resolved name, backed either by one MIDP record store of
 * StoredRecord entries or, when the name joins names with '+', by a composite that reads through
 * its sub-stores. open() asks find() to search the static stores list and builds a new instance
 * only when nothing matches. The constructor resolves {switch;...} tokens, then either opens the
 * sub-stores or opens its own record store, seeding it from a bundled resource when the store had
 * to be created. Every open, add, touch and close bumps a revision counter, and the item index is
 * read from settings on open and written back by close(). For a composite, cumulativeCounts holds
 * totals only after enumerate() has run.
 */
package bank;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class CardStore
{
	public String name;
	/**
	 * Used as the record store name and as the settings key prefix: "MBH2_" followed by the
	 * resolved name.
	 */
	private String storeName;
	FormScreen owner;
	/**
	 * For a composite, entry i is the number of records in sub-stores 0 through i, filled by
	 * enumerate(); sub-stores of 3 and 5 records give {3, 8}.
	 */
	public int[] cumulativeCounts;
	/**
	 * Holds every instance created through open(); find() searches it in order.
	 */
	static Vector stores;
	StoredRecord[] records;
	String title;
	private int revision;
	/**
	 * Names of a composite's parts in '+' order; null for a plain store.
	 */
	public Vector subStoreNames;
	private int itemIndex;
	/**
	 * Open record store of a plain instance; stays null for a composite.
	 */
	private RecordStore store;
	public boolean composite;

	/**
	 * The revision counter: every open, add, touch and close bumps it, so a
	 * composite sums its own revision with each sub-store's.
	 */
	public final int getRevision()
	{
		if (!composite)
		{
			return revision;
		}
		int count = revision;
		for (int i = 0; i < subStoreNames.size(); i++)
		{
			CardStore store = find((String)subStoreNames.elementAt(i));
			if (store != null)
			{
				count += store.getRevision();
			}
		}
		return count;
	}

	// Creates the record store when it is missing, then rethrows so the caller can fill it from the bundled resource.
	private void openStore() throws RecordStoreException
	{
		// Loading the index also bumps the revision, so a reopen after clear() counts as a change.
		loadItemIndex();
		try
		{
			store = RecordStore.openRecordStore(storeName,false);
			return;
		}
		catch (RecordStoreException e)
		{
			// The second call creates an empty store for later adds, while the rethrown exception
			// tells the constructor to seed it.
			store = RecordStore.openRecordStore(storeName,true);
			throw e;
		}
	}

	private void loadItemIndex()
	{
		// Passes "0" and 0 as fallbacks when the setting is absent or cannot be parsed.
		itemIndex = MBank.parseInt(MBank.settings.get(storeName + ".itemIndex", "0"), 0);
		revision++;
	}

	/**
	 * Returns the already registered instance for this name, so each name maps to one CardStore;
	 * a name with switch tokens is looked up as resolved, the way the constructor names the store.
	 */
	public static CardStore open(String name) throws RecordStoreException
	{
		CardStore store = find(resolveSwitches(new PreferenceResolver(null), name, false));
		if (store == null)
		{
			// The constructor may open sub-stores, and those are registered before this store is
			// added.
			store = new CardStore(name);
			if (stores == null)
			{
				stores = new Vector();
			}
			stores.addElement(store);
		}
		return store;
	}

	/**
	 * Returns the last registered store whose name equals the argument, or null, and creates the
	 * registry on first use.
	 */
	public static CardStore find(String name)
	{
		CardStore store = null;
		if (stores == null)
		{
			stores = new Vector();
		}
		for (int i = 0; i < stores.size(); i++)
		{
			if (((CardStore)stores.elementAt(i)).name.equals(name))
			{
				store = (CardStore)stores.elementAt(i);
			}
		}
		return store;
	}

	/**
	 * Replaces each {switch;...} token in value with the result of resolveSwitch and returns the
	 * rebuilt string; a null value returns null.
	 */
	private static String resolveSwitches(PreferenceResolver resolver, String value, boolean wrap)
	{
		if (value == null)
		{
			return null;
		}
		String remaining = new String(value);
		int start;
		int end;
		int nestedDepth;
		int outerDepth;
		do
		{
			// Each round searches from the start again, so text produced by a replacement is
			// scanned for tokens too.
			start = remaining.indexOf("{switch;");
			end = start;
			nestedDepth = 0;
			outerDepth = 0;
			if (start <= -1) continue;
			// The token ends at the first '}' that does not close an inner '{'; nesting is a flag,
			// so only one inner level is matched. In "{switch;k;a={x}}t" the inner '}' clears the
			// flag and the outer one sets end just past it.
			for (int i = end; i < remaining.length(); i++)
			{
				char ch = remaining.charAt(i);
				if (ch == '{')
				{
					if (outerDepth != 0)
					{
						nestedDepth = 1;
					}
					else
					{
						outerDepth = 1;
					}
				}
				if (ch == '}')
				{
					if (nestedDepth == 0)
					{
						end++;
						break;
					}
					nestedDepth = 0;
				}
				end++;
			}
			String switchValue = resolveSwitch(resolver, remaining.substring(start, end), false);
			remaining = remaining.substring(0, start) + switchValue + remaining.substring(end);
			// end now points just after the replacement, so the loop stops once the replacement
			// reaches the end of the string.
			end = start + switchValue.length();
		} while (start != -1 && end < remaining.length());
		return remaining;
	}

	/**
	 * For a token such as "{switch;lang;en=A;default=B}", strips the braces, expands the key and
	 * returns the expanded value of the first option named like it. If the key expands to "ru", B
	 * is returned. With no match and no default, or when the text is not a switch token, "-1" is
	 * returned.
	 */
	private static String resolveSwitch(PreferenceResolver resolver, String token, boolean wrap)
	{
		if (!token.startsWith("{switch;"))
		{
			return "-1";
		}
		String[] parts = MBank.split(token.substring(1, token.length() - 1), ";");
		String key = resolver.expandTemplate(parts[1], false);
		String defaultValue = "-1";
		for (int i = 2; i < parts.length; i++)
		{
			String[] option = MBank.split(parts[i], "=");
			if (option[0].equals(key))
			{
				return resolver.expandTemplate(option[1], false);
			}
			if ("default".equals(option[0]))
			{
				defaultValue = resolver.expandTemplate(option[1], wrap);
			}
		}
		return defaultValue;
	}

	private CardStore(String name) throws RecordStoreException
	{
		composite = false;
		cumulativeCounts = null;
		composite = false;
		subStoreNames = null;
		records = null;
		this.name = name;
		title = "";
		revision = 0;
		itemIndex = 0;
		if (this.name.indexOf("{switch;") > -1)
		{
			this.name = resolveSwitches(new PreferenceResolver(this), this.name, false);
		}
		storeName = "MBH2_" + this.name;
		// A '+' at position 0 does not count, so "+a" names a plain store.
		if (this.name.indexOf("+") > 0)
		{
			composite = true;
			int pos = 0;
			int end = 0;
			String subName = null;
			subStoreNames = new Vector();
			// Splits on '+', so "a+b" gives sub-stores "a" and "b"; each is opened and registered
			// before its name is kept.
			while (pos < this.name.length())
			{
				end = this.name.indexOf("+", pos);
				if (end == -1)
				{
					end = this.name.length();
				}
				subName = this.name.substring(pos, end);
				pos = end + 1;
				CardStore.open(subName);
				subStoreNames.addElement(subName);
			}
			cumulativeCounts = new int[subStoreNames.size()];
			// A composite has no record store of its own but still keeps a saved item index.
			loadItemIndex();
			return;
		}
		store = null;
		String resourceName = storeName;
		try
		{
			openStore();
		}
		catch (RecordStoreException e)
		{
			// Runs only when the store did not exist: openStore has just created it empty, and the
			// resource "/MBH2_<name>.bin" fills it.
			try
			{
				unnamed.ByteStream in = MBank.openResource("/" + resourceName + ".bin");
				// Each entry is a variable-length size followed by that many bytes; reading stops
				// when fewer than 4 bytes remain.
				while (in.available() >= 4)
				{
					int length = in.readVarInt();
					byte[] data = in.readBytes(length);
					for (int i = 0; i < data.length; i++)
					{
						data[i] ^= 0x5a;
					}
					addRecord(new StoredRecord(data, this));
				}
				// Bumped once more only after a complete load; a parse or read failure skips it
				// and keeps the records already added.
				revision++;
			}
			catch (unnamed.FormException fe)
			{
				// empty catch block
			}
			catch (IOException ieo)
			{
				// empty catch block
			}
		}
	}

	/**
	 * Saves the item index under "<storeName>.itemIndex", then a plain store reports its remaining
	 * space and closes; a composite leaves its sub-stores open.
	 */
	final void close() throws RecordStoreException
	{
		MBank.settings.put(storeName + ".itemIndex", "" + itemIndex);
		revision++;
		if (!composite)
		{
			MBank.updateFreeSpace(store.getSizeAvailable());
			store.closeRecordStore();
		}
	}

	public final RecordStore getStore()
	{
		if (composite)
		{
			return null;
		}
		return store;
	}

	/**
	 * Serializes the record with toBytes() and appends it, returning the new record ID; a
	 * composite adds nothing and returns -1.
	 */
	public final int addRecord(StoredRecord record) throws RecordStoreException
	{
		if (composite)
		{
			return -1;
		}
		byte[] data = record.toBytes();
		int index = store.addRecord(data, 0, data.length);
		revision++;
		return index;
	}

	public final void touch()
	{
		revision++;
	}

	/**
	 * Closes the store, deletes it and lets openStore create an empty one and reload the item
	 * index. All failures are ignored, including the exception openStore throws when it has to
	 * create the store.
	 */
	public final void clear()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (RecordStoreException e) {}
		try
		{
			RecordStore.deleteRecordStore(storeName);
		}
		catch (RecordStoreException ex) {}
		try
		{
			openStore();
		}
		catch (RecordStoreException e) {}
	}

	/**
	 * For a composite, takes the first sub-store's title if none is set, enumerates each sub-store
	 * found in amount order, records running totals and wraps the enumerations in a
	 * CompositeEnumeration.
	 */
	final RecordEnumeration enumerate() throws RecordStoreNotOpenException
	{
		if (composite)
		{
			CardStore cs;
			if (composite && title.equals(""))
			{
				cs = find((String)subStoreNames.elementAt(0));
				if (cs != null)
				{
					title = cs.title;
				}
			}
			Vector enums = new Vector();
			for (int i = 0; i < subStoreNames.size(); i++)
			{
				cs = find((String)subStoreNames.elementAt(i));
				if (cs != null)
				{
					// Reads the sub-store's record store field directly, so every sub-store has to
					// be open.
					RecordEnumeration recs = cs.store.enumerateRecords(null, new RecordOrderComparator(this), false);
					enums.addElement(recs);
					int n = recs.numRecords();
					if (i != 0)
					{
						n += cumulativeCounts[(i - 1)];
					}
					cumulativeCounts[i] = n;
					continue;
				}
				System.out.println("Not Found storage:" + (String)subStoreNames.elementAt(i));
				// A missing sub-store repeats the previous total, so counts 3, missing, 4 give {3,
				// 3, 7}; at index 0 the entry keeps its earlier value.
				if (i == 0) continue;
				cumulativeCounts[i] = cumulativeCounts[(i - 1)];
			}
			return new CompositeEnumeration(this, enums);
		}
		return store.enumerateRecords(null, new RecordOrderComparator(this), false);
	}

	final void setItemIndex(int value)
	{
		itemIndex = value;
	}

	final int getItemIndex()
	{
		return itemIndex;
	}
}
