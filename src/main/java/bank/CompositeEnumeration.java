/*
 * Joins several record enumerations into one, reading the parts in vector order, so one card store
 * can be backed by several sub-stores. One index, current, marks the part being read, and both
 * directions move it: advance steps forward past parts with nothing left, and retreat steps back
 * past parts with nothing before their position. Reading past the end in either direction throws
 * InvalidRecordIDException. numRecords adds up the parts' counts, and reset, rebuild, keepUpdated
 * and destroy are passed on to every part.
 */
package bank;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The records of a composite card store: the sub-stores' enumerations one after another.
 */
final class CompositeEnumeration implements RecordEnumeration
{
	private Vector parts;
	/**
	 * Index of the part being read. advance can leave it equal to parts.size() once every part is
	 * used up, which is why the backward paths clamp it before use.
	 */
	private int current = 0;

	CompositeEnumeration(CardStore owner, Vector parts)
	{
		this.parts = parts;
	}

	private RecordEnumeration part(int i)
	{
		return (RecordEnumeration)parts.elementAt(i);
	}

	// moves to the next part that still has records; false when none has
	private boolean advance()
	{
		while (current < parts.size())
		{
			if (part(current).hasNextElement())
			{
				return true;
			}
			current++;
		}
		return false;
	}

	// moves back to the last part, from current down, that has records before its position
	private boolean retreat()
	{
		// After a forward read has run off the end, current is one past the last part, so it is
		// pulled back before that part is asked anything.
		if (current >= parts.size())
		{
			current = parts.size() - 1;
		}
		while (current >= 0)
		{
			if (part(current).hasPreviousElement())
			{
				return true;
			}
			current--;
		}
		// When nothing lies before, current goes back to 0 rather than staying at -1, so the next
		// forward read starts from the first part.
		current = 0;
		return false;
	}

	public int numRecords()
	{
		int n = 0;
		for (int i = 0; i < parts.size(); i++)
		{
			n += part(i).numRecords();
		}
		return n;
	}

	public byte[] nextRecord()
			throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
	{
		if (!advance())
		{
			throw new InvalidRecordIDException();
		}
		return part(current).nextRecord();
	}

	public int nextRecordId() throws InvalidRecordIDException
	{
		if (!advance())
		{
			throw new InvalidRecordIDException();
		}
		return part(current).nextRecordId();
	}

	public byte[] previousRecord()
			throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
	{
		if (!retreat())
		{
			throw new InvalidRecordIDException();
		}
		return part(current).previousRecord();
	}

	public int previousRecordId() throws InvalidRecordIDException
	{
		if (!retreat())
		{
			throw new InvalidRecordIDException();
		}
		return part(current).previousRecordId();
	}

	public boolean hasNextElement()
	{
		// This only checks, starting at current, and leaves current unchanged; the move happens in
		// nextRecord or nextRecordId.
		for (int i = current; i < parts.size(); i++)
		{
			if (part(i).hasNextElement())
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasPreviousElement()
	{
		for (int i = current < parts.size() ? current : parts.size() - 1; i >= 0; i--)
		{
			if (part(i).hasPreviousElement())
			{
				return true;
			}
		}
		return false;
	}

	public void reset()
	{
		for (int i = 0; i < parts.size(); i++)
		{
			part(i).reset();
		}
		current = 0;
	}

	public void rebuild()
	{
		for (int i = 0; i < parts.size(); i++)
		{
			part(i).rebuild();
		}
		current = 0;
	}

	public void keepUpdated(boolean keep)
	{
		for (int i = 0; i < parts.size(); i++)
		{
			part(i).keepUpdated(keep);
		}
	}

	public boolean isKeptUpdated()
	{
		// Only the first part is asked, and an empty list reports false.
		return parts.size() > 0 && part(0).isKeptUpdated();
	}

	public void destroy()
	{
		for (int i = 0; i < parts.size(); i++)
		{
			part(i).destroy();
		}
	}
}
