package bank;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings: key/value pairs kept in memory and in record store "settings" (one
 * KeyValueRecord per key). A key that was never set falls back to the application property of
 * that name (the JAD).
 */
public class Platform
{
    /**
     * Record store name; save() writes to the same store that the constructor reads from.
     */
    private static final String STORE = "settings";

    private Hashtable values = new Hashtable();
    /**
     * Used as a set of keys changed since the last save; each key maps to itself.
     */
    private Hashtable dirty = new Hashtable();

    // Flags read from same-named keys ("true"/"false") on load and after each put
    public boolean editMode;
    public boolean showRequestText;
    public boolean showInfoCommand;
    public boolean showInfoFirst;
    public boolean hideOptional;
    public boolean showPending;
    public boolean favoritesEnabled;

    public Platform()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            while (records.hasNextElement())
            {
                KeyValueRecord kv = new KeyValueRecord(this, records.nextRecord());
                // If two records hold the same key, the one enumerated later wins.
                values.put(kv.key, kv.value);
            }
            records.destroy();
            rs.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
        }
        // Runs even when the store could not be read, so the flags then come from the application
        // properties or the defaults here.
        readFlags();
    }

    private void readFlags()
    {
        // Only the exact text "true" sets a flag, so "TRUE" or "1" reads as false.
        // showRequestText, showPending and favoritesEnabled default to true.
        editMode = "true".equals(get("editMode", "false"));
        showRequestText = "true".equals(get("showRequestText", "true"));
        showInfoCommand = "true".equals(get("showInfoCommand", "false"));
        showInfoFirst = "true".equals(get("showInfoFirst", "false"));
        hideOptional = "true".equals(get("hideOptional", "false"));
        showPending = "true".equals(get("showPending", "true"));
        favoritesEnabled = "true".equals(get("favoritesEnabled", "true"));
    }

    /**
     * The value, or null when neither the settings nor the application properties have it.
     */
    public String get(String key)
    {
        String value = (String) values.get(key);
        // Until MBank.instance exists, only the stored values are seen.
        if (value == null && MBank.instance != null)
        {
            value = MBank.instance.getAppProperty(key);
        }
        return value;
    }

    public String get(String key, String def)
    {
        String value = get(key);
        // A stored "" is returned as is, not replaced by def. After put(key, null), the
        // application property of that name is therefore hidden.
        return value == null ? def : value;
    }

    public String getString(String key)
    {
        return get(key, "");
    }

    public String getById(int id, String def)
    {
        // The key is the decimal id, so 42 looks up "42".
        return get(String.valueOf(id), def);
    }

    public int getInt(String key, int def)
    {
        return MBank.parseInt(get(key), def);
    }

    /**
     * Sets a value in memory; save() writes it. A null value is kept as "".
     */
    public synchronized void put(String key, String value)
    {
        if (value == null)
        {
            value = "";
        }
        values.put(key, value);
        dirty.put(key, key);
        // Refreshed on every put so the public flags match the new value at once.
        readFlags();
    }

    public void putInt(String key, int value)
    {
        put(key, String.valueOf(value));
    }

    /**
     * Writes the keys changed since the last save.
     */
    public synchronized void save()
    {
        // With nothing changed, the store is not opened at all.
        if (dirty.isEmpty())
        {
            return;
        }
        try
        {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            Enumeration keys = dirty.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                byte[] data = new KeyValueRecord(this, key, (String) values.get(key)).toBytes();
                // The first record the filter matches is overwritten. With no match, a new record
                // is added.
                RecordEnumeration found = rs.enumerateRecords(new PinRecordFilter(this, key), null, false);
                if (found.hasNextElement())
                {
                    rs.setRecord(found.nextRecordId(), data, 0, data.length);
                }
                else
                {
                    rs.addRecord(data, 0, data.length);
                }
                found.destroy();
            }
            // Cleared only after every key was written; a RecordStoreException leaves all keys
            // dirty for the next save().
            dirty.clear();
            MBank.updateFreeSpace(rs.getSizeAvailable());
            rs.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
        }
    }

    /**
     * Keeps the menu that came from the bank (container 7) for the next start or refresh.
     */
    public static void saveMenu(byte[] payload) throws RecordStoreException
    {
        // Unlike save(), a RecordStoreException reaches the caller here.
        RecordStore rs = RecordStore.openRecordStore("menu", true);
        MBank.writeRecord(rs, payload);
        MBank.updateFreeSpace(rs.getSizeAvailable());
        rs.closeRecordStore();
    }

    public static String getProperty(String key)
    {
        // Unknown system properties come back as "" rather than null.
        String value = System.getProperty(key);
        return value == null ? "" : value;
    }

    /**
     * Constraints of the PIN field: letters may be demanded (_passMustHaveBigLettersAndNum).
     */
    public static int pinConstraints()
    {
        // ANY lets letters through and PASSWORD masks the input.
        return TextField.ANY | TextField.PASSWORD;
    }
}
