/*
 * Tests the SQLite-backed key/value System store: a missing key falls back to the given default,
 * setting an existing key replaces its value without adding a row, and remove returns the number
 * of rows deleted, after which getValue gives null.
 */
package com.veldavel.ngl.alarmclock.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    @Test
    public void setUpdateGetAndRemoveOnSqlite() {
        System sys = new System(RuntimeEnvironment.getApplication());
        assertEquals("none", sys.getValue("k", "none"));

        sys.set("k", "1");
        sys.set("k", "2");
        assertEquals("2", sys.getValue("k"));
        // Two sets of one key must leave exactly one row.
        assertEquals(1, sys.select(System.COL_KEY + " = ?", new String[] {"k"}).size());

        assertEquals(1, sys.remove("k"));
        assertNull(sys.getValue("k"));
        sys.close();
    }
}
