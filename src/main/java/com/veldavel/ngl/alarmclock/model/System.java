/*
 * Stores string settings as key-value rows in the system table, built on Model's CRUD calls.
 * getValue reads the first row whose key matches, set updates existing rows or inserts a new one,
 * and remove deletes by key; each binds the key as a query argument.
 */
package com.veldavel.ngl.alarmclock.model;

import android.content.ContentValues;
import android.content.Context;

import com.veldavel.ngl.alarmclock.utils.DateTime;

import java.util.ArrayList;

public class System extends Model {
    public static final String TBL_NAME         = "system";

    public static final String COL_SID          = "_id";
    public static final String COL_KEY          = "key";
    public static final String COL_VALUE        = "value";

    /*-----------------------------------*
     * End Common Table Column Alias     *
     *-----------------------------------*/
    public static final String COL_ADDED_BY     = "added_by";
    public static final String COL_ADDED_ON     = "added_on";
    public static final String COL_MODIFIED_BY  = "modified_by";
    public static final String COL_MODIFIED_ON  = "modified_on";
    public static final String COL_IS_SYNC      = "is_sync";


    private Context mContext = null;

    public System(Context context) {
        super(context, TBL_NAME, COL_SID);

        mContext = context;
    }

    public String getValue(String key) {
        return getValue(key, null);
    }

    /**
     * Returns retIfNull when no row matches; the schema does not make key unique, so with
     * duplicate keys the first row returned wins.
     */
    public String getValue(String key, String retIfNull) {
        ArrayList<ContentValues> l = this.select(COL_KEY + " = ?", new String[] {key});

        String ret = retIfNull;
        if (l.size() > 0) ret = l.get(0).getAsString(COL_VALUE);

        return ret;
    }

    public long remove(String key) {
        return this.delete(COL_KEY + " = ?", new String[] {key});
    }

    /**
     * The return value differs by branch: the count of rows changed when the key exists (one
     * matching row gives 1), or the new row id when inserted, which is -1 if the insert fails.
     * Every row with a duplicate key is updated.
     */
    public long set(String key, String value) {
        long ret;

        ArrayList<ContentValues> l = this.select(COL_KEY + " = ?", new String[] {key});

        if (l.size() > 0) {
            ContentValues cv = new ContentValues();

            cv.put(COL_VALUE, value);
            // Only the modification time is refreshed; modified_by keeps its stored value.
            cv.put(COL_MODIFIED_ON, DateTime.getDateTimeToday());

            ret = this.update(cv, COL_KEY + " = ?", new String[] {key});
        }
        else {
            ContentValues cv = new ContentValues();

            cv.put(COL_KEY, key);
            cv.put(COL_VALUE, value);
            cv.put(COL_ADDED_BY, 0);
            cv.put(COL_ADDED_ON, DateTime.getDateTimeToday());

            ret = this.insert(cv);
        }

        return ret;
    }
}
