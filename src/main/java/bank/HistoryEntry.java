/*
 * Holds one history or favorite record: an item payload, an extras payload, a session id, a title,
 * a display timestamp, and index, keyName and category fields that start at their defaults.
 */
package bank;

import java.util.Calendar;
import java.util.Vector;

import unnamed.SessionId;

public final class HistoryEntry {
    public String title;

    public String timestamp = "";
    public unnamed.Payload itemList;
    public unnamed.Payload extras;
    public SessionId source;
    /**
     * One Calendar is shared by all entries, so updateTimestamp calls made from several threads
     * could interleave their setTime and get calls.
     */
    private static Calendar calendar = Calendar.getInstance();

    private HistoryEntry(unnamed.Payload list, unnamed.Payload exList, SessionId sessionId, String label, byte dummy) {
        try {
            // A null payload is replaced by an empty one, so itemList and extras can be read
            // without null checks. If building a payload throws, the trace is printed and the
            // field may stay null.
            this.itemList = list == null ? new unnamed.Payload(new Vector()) : list;
            this.extras = exList == null ? new unnamed.Payload(new Vector()) : exList;
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }

        this.source = sessionId;
        // label must not be null, because new String(null) throws.
        this.title = new String(label);
    }

    public final void updateTimestamp() {
        // The format is day.month.year hour:minute with no zero padding, so 9:05 prints as "9:5".
        calendar.setTime(new java.util.Date());
        // Calendar.MONTH counts from zero, hence the +1.
        this.timestamp = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH)).append(".").append(calendar.get(Calendar.MONTH) + 1).append(".").append(calendar.get(Calendar.YEAR)).append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)).toString();
    }

    HistoryEntry(unnamed.Payload historyList, unnamed.Payload nameList, SessionId sessionId, String label) {
        this(historyList, nameList, sessionId, label, (byte)0);
    }

    public int index = -1;
    public String keyName = "";
    public String category = "";
}
