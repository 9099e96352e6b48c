/*
 * Orders stored records by ascending amount by parsing both byte arrays into StoredRecord. Records
 * that fail to parse compare as equal, and the store argument is ignored.
 */
package bank;

import javax.microedition.rms.RecordComparator;

final class RecordOrderComparator implements RecordComparator
{
	RecordOrderComparator(CardStore store)
	{
	}

	public final int compare(byte[] left, byte[] right)
	{
		try
		{
			StoredRecord leftRecord = new StoredRecord(left, null);
			StoredRecord rightRecord = new StoredRecord(right, null);
			if (leftRecord.amount > rightRecord.amount)
			{
				return 1;
			}
			if (leftRecord.amount < rightRecord.amount)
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
