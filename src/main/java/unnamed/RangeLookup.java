package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import bank.MBank;

/**
 * Finds the screen key for a 10-digit phone number in the ranges kept in RMS store "phoneranges":
 * a count, then (string low, string high, string key) triples, compared as numbers.
 */
public final class RangeLookup
{
    public static void saveRanges(byte[] data)
    {
        try
        {
            // Failures to open or write are swallowed; the caller is not told.
            RecordStore rs = RecordStore.openRecordStore("phoneranges", true);
            MBank.writeRecord(rs, data);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    /** The key of the range holding phone, or null (also when there are no ranges). */
    public String lookup(String phone)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("phoneranges", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            // A phone that is not a number throws here; the catch below turns that into null. A
            // long holds all 10 digits.
            long number = Long.parseLong(phone);
            ByteStream in = new ByteStream(data);
            int n = in.readVarInt();
            for (int i = 0; i < n; i++)
            {
                long low = Long.parseLong(in.readString());
                long high = Long.parseLong(in.readString());
                String key = in.readString();
                // Both bounds are inclusive, and the first matching triple wins.
                if (number >= low && number <= high)
                {
                    return key;
                }
            }
        }
        catch (RecordStoreException e)
        {
        }
        catch (RuntimeException e)
        {
        }
        // Also reached when the store is missing, the record is malformed, or no range matches.
        return null;
    }
}
