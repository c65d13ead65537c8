package unnamed;

import java.util.Calendar;
import java.util.Vector;

/**
 * String helpers: splitting on a character or at a separator, "{n}" message arguments and time
 * stamps for the log.
 */
public final class StringSplitter {

    private StringSplitter() {
    }

    /**
     * Splits at every delimiter; empty parts are kept, so "a||b" gives three parts.
     */
    public static String[] split(String s, char delimiter) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = s.indexOf(delimiter, start)) != -1) {
            parts.addElement(s.substring(start, index));
            start = index + 1;
        }
        // The tail after the last delimiter is always added, so "" gives one empty part and "a,"
        // gives "a" and "".
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits at the first occurrence of the separator into key and value; without the separator
     * the whole string is the only element.
     */
    public static String[] splitPair(String s, String separator) {
        // Only the first separator splits: "a=b=c" at "=" gives "a" and "b=c".
        int index = s.indexOf(separator);
        if (index == -1) {
            return new String[] {s};
        }
        return new String[] {s.substring(0, index), s.substring(index + separator.length())};
    }

    /**
     * Joins the parts with ',' for debug text; null gives "null".
     */
    public static String join(String[] parts) {
        if (parts == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Replaces each "{n}" with the n-th argument. Indexes with no argument are left as written.
     */
    public static String format(String pattern, Object[] args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int length = pattern.length();
        while (i < length) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            // "{}" is too short to hold an index and is copied as written.
            if (close > i + 1) {
                try {
                    int n = Integer.parseInt(pattern.substring(i + 1, close));
                    // "{0} of {1}" with "3" and "7" gives "3 of 7". "{-1}", "{x}" and out-of-range
                    // indexes fall through and are copied character by character.
                    if (n >= 0 && n < args.length) {
                        sb.append(args[n]);
                        i = close + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Writes the time in the pattern's fields HH, mm, ss and ms (milliseconds); other characters
     * are copied.
     */
    public static String formatTime(String pattern, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            // Fields are tried in this order. The i++ in each branch skips the field's second
            // letter.
            if (pattern.startsWith("HH", i)) {
                appendTwo(sb, calendar.get(Calendar.HOUR_OF_DAY));
                i++;
            } else if (pattern.startsWith("mm", i)) {
                appendTwo(sb, calendar.get(Calendar.MINUTE));
                i++;
            } else if (pattern.startsWith("ss", i)) {
                appendTwo(sb, calendar.get(Calendar.SECOND));
                i++;
            } else if (pattern.startsWith("ms", i)) {
                // Milliseconds are not padded: 12:05:07 and 45 ms with "HH:mm:ss.ms" gives
                // "12:05:07.45".
                sb.append(calendar.get(Calendar.MILLISECOND));
                i++;
            } else {
                sb.append(pattern.charAt(i));
            }
        }
        return sb.toString();
    }

    private static void appendTwo(StringBuffer sb, int value) {
        // Pads only one-digit values. The fields written here are at most 59.
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }
}
