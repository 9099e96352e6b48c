/*
 * Writes the program's records through its own store code and reads them back. This covers a
 * history entry via saveHistory and loadHistory, a card record via CardStore and StoredRecord, and
 * a store name built from {switch;...} parts. Another test sets HistoryEntry's private static
 * calendar by reflection to check that a new entry takes the current time.
 */
package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;

import unnamed.Payload;
import unnamed.SessionId;
import unnamed.StringParam;

/** The program's own records in the host's record stores: history entries and saved cards read back. */
public class StoreTest
{
    @Test
    public void historyWrittenBySaveHistoryComesBackFromLoadHistory() throws Exception
    {
        Emu.start();
        Vector values = new Vector();
        values.addElement(new StringParam("PAY"));
        values.addElement(new StringParam("42.00"));
        HistoryScreen.addEntry(new Payload(values), null, new SessionId(777), "Stored payment", "PAY");
        HistoryScreen.saveHistory();
        // Clearing the in-memory list makes the search below depend on what loadHistory reads
        // back.
        HistoryScreen.entries = null;
        HistoryScreen.loadHistory();
        HistoryEntry found = null;
        for (int i = 0; i < HistoryScreen.entries.size(); i++)
        {
            HistoryEntry e = (HistoryEntry) HistoryScreen.entries.elementAt(i);
            // Entries without a session are skipped; if several carry id 777, the last one wins.
            if (e.source != null && e.source.id == 777)
            {
                found = e;
            }
        }
        assertEquals("Stored payment", found.title);
        // Index 1 is the amount; index 0 holds "PAY".
        assertEquals("42.00", ((StringParam) found.itemList.params.elementAt(1)).getValue());
    }

    /** An entry made long after the class loaded (its calendar set then) shows the time it is made. */
    @Test
    public void historyEntryTakesTheCurrentTime() throws Exception
    {
        Field f = HistoryEntry.class.getDeclaredField("calendar");
        f.setAccessible(true);
        ((Calendar) f.get(null)).setTime(new Date(0));
        HistoryEntry e = new HistoryEntry(null, null, new SessionId(0), "PAY");
        e.updateTimestamp();
        Calendar now = Calendar.getInstance();
        // The expected prefix is day.month.year and a space, with no leading zeros and the month
        // counted from 1.
        String day = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR) + " ";
        assertTrue(e.timestamp, e.timestamp.startsWith(day));
    }

    @Test
    public void cardRecordWrittenByCardStoreReadsBack() throws Exception
    {
        Emu.start();
        CardStore store = CardStore.open("storetest");
        store.addRecord(new StoredRecord("Visa", "4111111111111111", "12/30", 5, store));
        RecordEnumeration e = store.enumerate();
        StoredRecord r = new StoredRecord(e.nextRecord(), store);
        assertEquals("Visa", r.name);
        assertEquals("4111111111111111", r.text);
        assertEquals("12/30", r.note);
        assertEquals(5, r.amount);
    }

    @Test
    public void storeNamedWithSwitchesResolvesThemAllAndOpensOnce() throws Exception
    {
        Emu.start();
        String name = "{switch;storetest_none;default=cards}{switch;x;default=2}";
        CardStore store = CardStore.open(name);
        // Each {switch;key;default=...} part resolves to its default here, "cards" and "2", and
        // the results are joined in order.
        assertEquals("cards2", store.name);
        // A second open with the same name returns the same store object.
        assertSame(store, CardStore.open(name));
    }
}
