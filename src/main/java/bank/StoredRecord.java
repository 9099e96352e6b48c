/*
 * Holds one saved record (name, text, amount and an optional note) tied to a CardStore, and
 * converts it to and from a byte array. toBytes writes the fields with DataWriter and XOR-masks
 * every byte. The byte-array constructor unmasks a copy and reads the fields back with ByteStream
 * in the same order. toString and formatAt join the fields with a separator taken from settings
 * for the record's store, first resolving a composite store to a sub-store by index.
 */
package bank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import unnamed.ByteStream;
import unnamed.DataWriter;

public final class StoredRecord
{
    public String name;
    public String text;
    public String note;
    /**
     * Written as a variable-length integer by toBytes.
     */
    public int amount;
    
    /**
     * Decides the separator used by toString and formatAt; may be null.
     */
    private CardStore store;
    
    public StoredRecord(String name, String text, int amount, CardStore store)
    {
        this.name = name;
        this.text = text;
        this.amount = amount;
        this.store = store;
    }
    
    public StoredRecord(String name,
        String text, String note, int amount, CardStore store)
    {
        this.name = name;
        this.text = text;
        this.note = note;
        this.amount = amount;
        this.store = store;
    }
    
    public StoredRecord(byte[] record, CardStore store)
    {
        // Copies first so the XOR below does not alter the caller's array.
        byte[] data = new byte[record.length];
        System.arraycopy(record, 0, data, 0, record.length);
        
        // Undoes the byte mask applied by toBytes, since XOR with the same constant is its own
        // inverse.
        for(int i = 0; i < data.length; i++)
        {
            data[i] ^= 0x5a;
        }
        
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteStream ds = new ByteStream(bais);
        
        name = ds.readString();
        
        text = ds.readString();
        
        amount = ds.readVarInt();
        
        // The note is optional in the stream: it is read only when at least two unread bytes
        // remain. A record written with a null note ends after the amount, so note stays null.
        if(ds.bytesRead + 2 <= data.length)
        {
            note = ds.readString();
        }
        else
        {
            note = null;
        }
        
        this.store = store;
    }
    
    public final String toString()
    {
        return formatWith(store, -1);
    }
    
    /**
     * For a composite store the key defaults to the store's own name, and a valid index picks the
     * first sub-store whose cumulative count exceeds it. For example, counts {3, 7} and index 5
     * pick the second sub-store name. A name that CardStore.find cannot resolve leaves the
     * original store in use.
     */
    private String formatWith(CardStore store, int index)
    {
        String tmpKey;
        if(store != null)
        {
            if(store.composite)
            {
                tmpKey = store.name;
                
                if(index >= 0 && index < store.records.length)
                {
                    if(store.composite)
                    {
                        for(int i = 0; i < store.cumulativeCounts.length; i++)
                        {
                            if(index < store.cumulativeCounts[i])
                            {
                                tmpKey = (String)store.subStoreNames.elementAt(i);
                                break;
                            }
                        }
                    }                    
                }
                
                if(tmpKey != null)
                {
                    CardStore s = CardStore.find(tmpKey);
                    if(s!=null)
                    {
                        store = s;
                    }
                }
            }
        }
        
        // The separator is the setting named after the store plus _delimeter, defaulting to the
        // store title. Without a store, or when both are null, it is " - ".
        String separator = store == null ? " - " : MBank.settings.get(store.name+"_delimeter", store.title);
        
        if(separator == null)
        {
            separator = " - ";
        }
        // A value longer than four characters is treated as a template, expanded against this
        // record and returned in place of the joined fields.
        if (separator.length() > 4)
        {
            return new AccountValueResolver(
                this, this).expandTemplate(separator, false);
        }
        
        // For example, name "A", text "B", note "C" and separator " - " give "A - B - C"; an empty
        // result becomes a single space.
        String result = name + separator + text;
        if(note != null)
        {
            result = result + separator + note;
        }
        if (result.equals(""))
        {
            result = " ";
        }
        return result;
    }
    
    public final String formatAt(int key)
    {
        return formatWith(store, key);
    }
    
    public final byte[] toBytes()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataWriter ds = new DataWriter(output);
        
        // A null name or text is replaced in the fields themselves, so the record keeps the
        // placeholder after saving.
        if(name == null)
        {
            name = "Err1";
        }
        if(text == null)
        {
            text = "Err2";
        }
        
        ds.writeString(name);
        ds.writeString(text);
        ds.writeVarInt(amount);
        // Nothing is written for a null note; the byte-array constructor detects this from the
        // bytes left over.
        if (note != null)
        {
            ds.writeString(note);
        }

        // Masks every byte with the same XOR constant that the reading constructor removes.
        byte[] data = output.toByteArray();
        
        for(int i = 0; i < data.length; i++)
        {
            data[i] ^= 0x5a;
        }
        
        return data;
    }
}
