/*
 * Tests DBAdapter's row API against the Robolectric SQLite database. They cover the return values
 * of insert, update, insertOrUpdate and both forms of delete, the order clause taken by get, and
 * that rows outlive close. Each test gets its adapter through getInstance and closes it afterward.
 */
package com.dalralia.appwall;

import static org.junit.Assert.*;

import android.database.Cursor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    /**
     * The icon column takes any bytes; nothing here checks that they decode as an image.
     */
    private final byte[] icon = {1, 2, 3};
    private DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * The cursor is closed here, so it can't be used after this call.
     */
    private static String label(Cursor c) {
        String label = c.getString(c.getColumnIndex("label"));
        c.close();
        return label;
    }

    @Test
    public void insertUpdateAndDeleteRows() {
        // delete() reports whether any row was removed, so it is false on an empty table.
        assertFalse(db.delete());
        long id = db.insert("a.Main", "a", "A", icon);
        assertEquals("A", label(db.get((int) id)));

        assertEquals(1, db.update((int) id, "a.Main", "a", "A2", icon));
        // For an existing id, insertOrUpdate returns the number of updated rows (1). For a missing
        // id it inserts a row under that id and returns the id (42).
        assertEquals(1, db.insertOrUpdate((int) id, "a.Main", "a", "A3", icon));
        assertEquals("A3", label(db.get((int) id)));
        assertEquals(42, db.insertOrUpdate(42, "b.Main", "b", "B", icon));
        assertEquals(2, db.getCount());
        // update on an id that doesn't exist changes 0 rows and does not insert one.
        assertEquals(0, db.update(7, "c.Main", "c", "C", icon));

        assertTrue(db.delete(42));
        assertFalse(db.delete(42));
        // A missing id gives an empty cursor, not null.
        assertEquals(0, db.get(42).getCount());
        assertTrue(db.delete());
        assertEquals(0, db.getCount());
    }

    @Test
    public void getOrdersByTheGivenColumn() {
        db.insert("c.Main", "c", "Charlie", icon);
        db.insert("a.Main", "a", "Alpha", icon);
        db.insert("b.Main", "b", "Bravo", icon);
        // The argument is used as the ORDER BY clause, while get() with no argument returns every
        // row.
        Cursor c = db.get("label DESC");
        String labels = "";
        while (c.moveToNext()) {
            labels += c.getString(c.getColumnIndex("label")) + " ";
        }
        c.close();
        assertEquals("Charlie Bravo Alpha ", labels);
        assertEquals(3, db.get().getCount());
    }

    @Test
    public void closeKeepsRowsForTheNextInstance() {
        db.insert("a.Main", "a", "A", icon);
        // A fresh instance after close sees the row, so close does not clear the table.
        db.close();
        db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, db.getCount());
    }
}
