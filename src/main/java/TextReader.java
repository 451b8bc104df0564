import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads values one after another from a text: each read takes the text from position up to a
 * separator, trimmed, and moves position past that separator.
 */
public final class TextReader {
    public int position = 0;
    public boolean atEnd = false;
    private String text = "";

    public final void reset() {
        setSource("");
    }

    public final void setSource(String source) {
        text = source;
        position = 0;
        atEnd = text.length() == 0;
    }

    /**
     * Reads the whole resource, named from the root of the class path, as UTF-8.
     */
    public final void open(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        setSource(new String(out.toByteArray(), "UTF-8"));
    }

    /**
     * An empty separator reads exactly one character. Without a following separator the rest of
     * the text is read. skip moves position past the separator; otherwise it stops on it.
     */
    public final String readString(String sep, boolean skip) {
        int end;
        int next;
        if (sep.length() == 0) {
            end = Math.min(position + 1, text.length());
            next = end;
        } else {
            end = text.indexOf(sep, position);
            if (end < 0) {
                end = text.length();
                next = end;
            } else {
                next = skip ? end + sep.length() : end;
            }
        }
        String value = text.substring(position, end).trim();
        position = next;
        atEnd = position >= text.length();
        return value;
    }

    public final int readInt(String sep, boolean skip) {
        return Integer.parseInt(readString(sep, skip));
    }

    public final String readRest() {
        String value = text.substring(Math.min(position, text.length())).trim();
        position = text.length();
        atEnd = true;
        return value;
    }

    public final int readLastInt() {
        return Integer.parseInt(readRest());
    }

    public final String readLine() {
        return readString("\n", true);
    }

    /** Counts the lines that hold more than white space. */
    public final int lineCount() {
        int lines = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (text.substring(start, end).trim().length() > 0) {
                lines++;
            }
            start = end + 1;
        }
        return lines;
    }

    public final int entryCount() {
        if (text.trim().length() == 0) {
            return 0;
        }
        int entries = 1;
        for (int i = text.indexOf(','); i >= 0; i = text.indexOf(',', i + 1)) {
            entries++;
        }
        return entries;
    }

    /** How often s occurs from position to the end; position stays. */
    public final int count(String s) {
        int found = 0;
        for (int i = text.indexOf(s, position); i >= 0; i = text.indexOf(s, i + s.length())) {
            found++;
        }
        return found;
    }
}
