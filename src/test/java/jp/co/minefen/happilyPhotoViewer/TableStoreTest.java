/*
 * Checks Lib_DBHelper's insert, lookups, update and delete on table 2 of an "album" database, then
 * that a helper run as a Runnable has opened its own database once the main looper is idled.
 */
package jp.co.minefen.happilyPhotoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local table store. */
@RunWith(RobolectricTestRunner.class)
public class TableStoreTest {

    @Test
    public void insertsLooksUpUpdatesAndDeletesRows() {
        Lib_DBHelper db = new Lib_DBHelper(RuntimeEnvironment.getApplication(), "album");
        long first = db.insertTableValue(2, new String[] { "501", "七五三" });
        long second = db.insertTableValue(2, new String[] { "502", "お宮参り" });
        // Row ids come out in sequence, so the second insert gets the first id plus one.
        assertEquals(first + 1, second);
        assertEquals("七五三", db.getColumn(2, (int) first, 1));
        assertArrayEquals(new String[] { "お宮参り" }, db.getColumn(2, 0, "502", 0, 1));
        // The search on column 1 matches part of a value: "宮" finds "お宮参り" and yields that row's
        // column 0.
        assertArrayEquals(new String[] { "502" }, db.getColumn(2, 1, "宮", 1, 0));

        assertEquals(1, db.updateTableValue(2, first, new String[] { "501", "成人式" }));
        // Column 2 was never set and reads back as a single space.
        assertArrayEquals(new String[] { "成人式", " " }, db.getColumn(2, (int) first, new int[] { 1, 2 }));
        assertArrayEquals(new String[] { String.valueOf(first) }, db.getId(2, new int[] { 0, 1 }, new String[] { "501", "成人式" }, 0));

        db.deleteTableValue(2, first);
        assertEquals(0, db.getId(2, new int[] { 0 }, new String[] { "501" }, 0).length);
        // An array of 31 null values is turned down with -2 instead of a row id.
        assertEquals(-2, db.insertTableValue(2, new String[31]));

        // run as a Runnable, the helper opens its database itself
        Lib_DBHelper runnable = new Lib_DBHelper(RuntimeEnvironment.getApplication(), "run");
        runnable.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runnable.insertTableValue(4, new String[] { "a" }));
    }
}
