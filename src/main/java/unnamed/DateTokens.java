/*
 * Resolves date and time placeholders in a template from the calendar field, each as a zero-padded
 * decimal. A key it does not know returns the fallback the caller passed in. The calendar must be
 * set before a date key is resolved.
 */
package unnamed;

import java.util.Calendar;

/**
 * Expands the date tokens dd MM yyyy yy HH mm ss from calendar; any other token is left as it is.
 */
public final class DateTokens extends bank.TemplateEngine
{
    public Calendar calendar;

    public String resolveToken(String key, boolean marked, String fallback)
    {
        if (key.equals("dd"))
        {
            return pad(calendar.get(Calendar.DAY_OF_MONTH), 2);
        }
        if (key.equals("MM"))
        {
            // Calendar months count from 0, so January (0) becomes "01".
            return pad(calendar.get(Calendar.MONTH) + 1, 2);
        }
        if (key.equals("yyyy"))
        {
            return pad(calendar.get(Calendar.YEAR), 4);
        }
        if (key.equals("yy"))
        {
            // Keeps the last two digits of the year, so a year ending in 05 gives "05".
            return pad(calendar.get(Calendar.YEAR) % 100, 2);
        }
        if (key.equals("HH"))
        {
            return pad(calendar.get(Calendar.HOUR_OF_DAY), 2);
        }
        if (key.equals("mm"))
        {
            return pad(calendar.get(Calendar.MINUTE), 2);
        }
        if (key.equals("ss"))
        {
            return pad(calendar.get(Calendar.SECOND), 2);
        }
        return fallback;
    }

    /**
     * Left-pads with zeros up to width and returns a longer value whole: pad(7, 2) is "07" and
     * pad(12345, 4) is "12345".
     */
    private static String pad(int value, int width)
    {
        String s = String.valueOf(value);
        while (s.length() < width)
        {
            s = "0" + s;
        }
        return s;
    }
}
