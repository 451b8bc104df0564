/*
 * Checks TextReader's cursor over one source string: typed reads up to a separator, whole lines,
 * the remainder, and counts taken from the current position, with atEnd set once the text is used
 * up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextReaderTest {
    @Test
    public void readsValuesUpToEachSeparator() {
        TextReader reader = new TextReader();
        reader.setSource(" 12 ,name ;0110|tail\n");
        // Surrounding spaces are trimmed, so " 12 " gives 12 and "name " gives "name".
        assertEquals(12, reader.readInt(",", true));
        assertEquals("name", reader.readString(";", true));
        // An empty separator reads one character, so "0110" yields 0, then 1, then "10" up to "|".
        assertEquals(0, reader.readInt("", true));
        assertEquals(1, reader.readInt("", true));
        assertEquals("10", reader.readString("|", true));
        assertFalse(reader.atEnd);
        // "#" is absent, so the read runs to the end and sets atEnd.
        assertEquals("tail", reader.readString("#", true));
        assertTrue(reader.atEnd);
    }

    @Test
    public void readsTheRestAndLines() {
        TextReader reader = new TextReader();
        reader.setSource("a,b\n3,4#7\n");
        assertEquals("a,b", reader.readLine());
        assertEquals(3, reader.readInt(",", true));
        assertEquals(4, reader.readInt("#", true));
        assertEquals(7, reader.readLastInt());
        assertTrue(reader.atEnd);
    }

    @Test
    public void countsLinesEntriesAndOccurrences() {
        TextReader reader = new TextReader();
        reader.setSource("1;2;\n\n1;x,y\n");
        // Of the lines "1;2;", "" and "1;x,y", the blank one is not counted.
        assertEquals(2, reader.lineCount());
        assertEquals(2, reader.entryCount());
        assertEquals(2, reader.count("1;"));
        reader.readString("\n", true);
        // Counting starts at the cursor: after "1;2;\n" (5 characters) is consumed, only one "1;"
        // remains.
        assertEquals(1, reader.count("1;"));
        assertEquals(5, reader.position);
    }
}
