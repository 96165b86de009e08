/*
 * Checks how PgCopy escapes plain text and hstore values for COPY, and that a row is written only
 * after each column has been set exactly once.
 */
package norbebex.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class PgCopyTest {

    @Test
    public void textAndHStoreValuesAreEscapedForCopy() {
        String s = "a\tb\nc\\d\"e";
        // COPY reads \t, \n and \\ back; a double quote needs nothing.
        assertEquals("a\\tb\\nc\\\\d\"e", PgCopy.escapeString(s, false));
        // COPY first halves the backslashes, then hstore reads \\ and \" inside the quotes.
        assertEquals("\"k\\\\\\\\\"=>\"a\\tb\\nc\\\\\\\\d\\\\\"e\"",
            PgCopy.escapeHStore(new String[] {"k\\"}, new String[] {s}));
        // Text with nothing special is unchanged, even with the second argument true.
        assertEquals("plain", PgCopy.escapeString("plain", true));
    }

    @Test
    public void aRowNeedsEachFieldSetExactlyOnce() throws SQLException {
        // Columns are numbered from 1 in the order given; the connection argument is null.
        PgCopy cp = new PgCopy(null, "t", new String[] {"a", "b"});
        cp.setLong(1, 1);
        try {
            cp.write();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().startsWith("Field not set: 1"));
        }
        try {
            cp.setString(1, "again");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().startsWith("Already set: 1"));
        }
        cp.setString(2, "x");
        cp.write();
        // The written row is tab-separated, ends in a newline, and is kept in rows.
        assertEquals("1\tx\n", cp.rows.get(0));
    }
}
