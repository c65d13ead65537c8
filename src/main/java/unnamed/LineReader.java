package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Splits a text into tokens separated by any of the delimiter characters (empty tokens are
 * skipped), and reads small XML texts into a ScriptListener.
 */
public final class LineReader {
    private final String text;
    private final String delimiters;
    private int position;

    public LineReader(String text, String delimiters, byte unused) {
        this.text = text;
        this.delimiters = delimiters;
        this.position = 0;
    }

    private int skipDelimiters(int from) {
        // Runs of delimiters are stepped over together, so "a,,b" with delimiter "," gives two
        // tokens.
        while (from < text.length() && delimiters.indexOf(text.charAt(from)) >= 0) {
            from++;
        }
        return from;
    }

    private int scanToken(int from) {
        while (from < text.length() && delimiters.indexOf(text.charAt(from)) < 0) {
            from++;
        }
        return from;
    }

    public boolean hasNext() {
        // Does not move the position; only nextToken does.
        return skipDelimiters(position) < text.length();
    }

    /**
     * Returns null when no token is left.
     */
    public String nextToken() {
        int start = skipDelimiters(position);
        if (start >= text.length()) {
            // The position moves to the end, so later calls also return null.
            position = start;
            return null;
        }
        position = scanToken(start);
        return text.substring(start, position);
    }

    /**
     * Counts the tokens left without moving the position. For "a b c", after one nextToken this
     * gives 2.
     */
    public int remaining() {
        int count = 0;
        int cursor = position;
        while ((cursor = skipDelimiters(cursor)) < text.length()) {
            cursor = scanToken(cursor);
            count++;
        }
        return count;
    }

    /**
     * Reads the stream as XML: a start tag goes to onMessageWithParams(tag, attributes), an end
     * tag to onError(tag) and character data to onMessage(text). An empty-element tag gives both
     * calls. Comments, processing instructions and declarations are skipped.
     */
    public static void parse(InputStream is, String encoding, ScriptListener handler) throws IOException {
        // With no encoding given, the platform default is used.
        Reader reader = encoding != null ? new InputStreamReader(is, encoding) : new InputStreamReader(is);
        StringBuffer sb = new StringBuffer();
        char[] buffer = new char[512];
        int n;
        // The whole stream is read into memory before parsing starts.
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        String xml = sb.toString();
        int length = xml.length();
        int i = 0;
        while (i < length) {
            int open = xml.indexOf('<', i);
            if (open == -1) {
                open = length;
            }
            if (open > i) {
                // Text before each tag is passed on, including whitespace between tags.
                handler.onMessage(unescape(xml.substring(i, open)));
            }
            if (open >= length) {
                break;
            }
            if (xml.startsWith("<!--", open)) {
                int end = xml.indexOf("-->", open + 4);
                // A comment with no closing "-->" swallows the rest of the text.
                i = end == -1 ? length : end + 3;
                continue;
            }
            // The first '>' ends the tag, even one inside a quoted attribute value.
            int close = xml.indexOf('>', open);
            if (close == -1) {
                throw new IOException("Unclosed tag");
            }
            String tag = xml.substring(open + 1, close).trim();
            i = close + 1;
            // Only the text up to the first '>' is dropped.
            if (tag.startsWith("?") || tag.startsWith("!")) {
                continue;
            }
            if (tag.startsWith("/")) {
                handler.onError(tag.substring(1).trim());
                continue;
            }
            // The slash of an empty-element tag such as <br/> is cut off before the name is read.
            boolean empty = tag.endsWith("/");
            if (empty) {
                tag = tag.substring(0, tag.length() - 1).trim();
            }
            int nameEnd = 0;
            while (nameEnd < tag.length() && !Character.isWhitespace(tag.charAt(nameEnd))) {
                nameEnd++;
            }
            String name = tag.substring(0, nameEnd);
            Hashtable attributes = new Hashtable();
            int p = nameEnd;
            while (p < tag.length()) {
                // Each attribute needs an '='. A bare name, or text after the last pair, is
                // ignored.
                int eq = tag.indexOf('=', p);
                if (eq == -1) {
                    break;
                }
                String key = tag.substring(p, eq).trim();
                int q = eq + 1;
                while (q < tag.length() && Character.isWhitespace(tag.charAt(q))) {
                    q++;
                }
                // An '=' at the very end of the tag ends the attribute scan.
                if (q >= tag.length()) {
                    break;
                }
                char quote = tag.charAt(q);
                int valueEnd;
                String value;
                if (quote == '"' || quote == '\'') {
                    valueEnd = tag.indexOf(quote, q + 1);
                    // If the closing quote is missing, the rest of the tag becomes the value.
                    if (valueEnd == -1) {
                        valueEnd = tag.length();
                    }
                    value = tag.substring(q + 1, valueEnd);
                    valueEnd++;
                } else {
                    valueEnd = q;
                    while (valueEnd < tag.length() && !Character.isWhitespace(tag.charAt(valueEnd))) {
                        valueEnd++;
                    }
                    value = tag.substring(q, valueEnd);
                }
                if (key.length() > 0) {
                    // A repeated key overwrites its earlier value in the table.
                    attributes.put(key, unescape(value));
                }
                p = valueEnd;
            }
            handler.onMessageWithParams(name, attributes);
            if (empty) {
                // For <x/>, the end call follows the start call.
                handler.onError(name);
            }
        }
    }

    private static String unescape(String s) {
        // A string with no '&' is returned unchanged.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // An '&' with no ';' after it is kept as written.
            if (semi > i) {
                String entity = s.substring(i + 1, semi);
                // Only these five named entities are replaced. Numeric references and unknown
                // names stay as written.
                String replacement = "lt".equals(entity) ? "<" : "gt".equals(entity) ? ">" : "amp".equals(entity) ? "&"
                        : "quot".equals(entity) ? "\"" : "apos".equals(entity) ? "'" : null;
                if (replacement != null) {
                    sb.append(replacement);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
