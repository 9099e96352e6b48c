package bank;

import javax.microedition.rms.RecordComparator;

/**
 * Orders records by ascending amount.
 */
final class RecordOrderComparator implements RecordComparator
{
	RecordOrderComparator(CardStore store)
	{
	}

	public final int compare(byte[] rec1, byte[] rec2)
	{
		try
		{
			StoredRecord record1 = new StoredRecord(rec1, null);
			StoredRecord record2 = new StoredRecord(rec2, null);
			if (record1.amount > record2.amount)
			{
				return 1;
			}
			if (record1.amount < record2.amount)
			{
				return -1;
			}
			return 0;
		}
		catch (unnamed.FormException fe)
		{
			return 0;
		}
	}
}
