/*
 * Opens the app's SQLite database file and, on first use, creates its one key-value table with
 * audit and sync columns. Model instances construct this helper and take a writable handle from
 * it; onUpgrade reruns the creation step when the stored version was 0.
 */
package com.veldavel.ngl.alarmclock.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates the tables on the first run
 */
public class SQLiteWrapper extends SQLiteOpenHelper {
    private static final String TAG = SQLiteWrapper.class.getName();

    private static final String     DB_NAME     = "cc_alarmclock.db";
    private static final int        DB_VERSION  = 1;

    /*-----------------------------------*
     * End result column names           *
     *-----------------------------------*/
    private static final String COL_ID      = "_id";

    public SQLiteWrapper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Tabs are only whitespace; the NOT NULL defaults let inserts leave columns out, as
            // System.set does for modified_by, modified_on and is_sync.
            String query = "" +
                    "\tCREATE TABLE system\t" +
                    "(" +
                    "\t\t" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "\t\tkey TEXT NOT NULL DEFAULT ''," +
                    "\t\tvalue TEXT NOT NULL DEFAULT ''," +
                    "\t\tadded_by INTEGER NOT NULL DEFAULT 0," +
                    "\t\tadded_on TEXT NOT NULL DEFAULT ''," +
                    "\t\tmodified_by INTEGER NOT NULL DEFAULT 0," +
                    "\t\tmodified_on TEXT NOT NULL DEFAULT ''," +
                    "\t\tis_sync INTEGER NOT NULL DEFAULT 0" +
                    "\t)" +
                    ";";

            //execute the query
            db.execSQL(query);

            Log.v(TAG, "DB Created!");
        }
        catch (Exception e) {
            // Any failure, such as the table already existing when this is reached through
            // onUpgrade, is only logged, so the exception does not reach the caller.
            Log.v(TAG, e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "Upgrading db version from " + oldVersion + " to " + newVersion);

        //create a fall through switch case
        switch (++oldVersion) {
            // The version is incremented before matching, so case 1 runs only when the stored
            // version was 0 (0 becomes 1); any other version matches no case and nothing runs.
            case 1: runUpdate_1(db);
        }
    }

    private void runUpdate_1(SQLiteDatabase db) {
        //during the upgrade we will just create against the latest
        //version which is the same as the current
        this.onCreate(db);
    }
}
