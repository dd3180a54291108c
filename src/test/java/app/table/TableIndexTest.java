package app.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** A cell's position is a map key: equal positions find the same cell, others don't. */
public class TableIndexTest {

    @Test
    public void positionsAreKeysBySectionAndRow() {
        Map<TableIndex, String> cells = new HashMap<>();
        cells.put(new TableIndex(2, 5), "song");
        cells.put(new TableIndex(), "first");

        assertEquals("song", cells.get(new TableIndex(2, 5)));
        assertEquals("first", cells.get(new TableIndex(0, 0)));
        assertEquals(null, cells.get(new TableIndex(5, 2)));
        assertNotEquals(new TableIndex(1, 0), new TableIndex(0, 1));
    }
}
