package com.veldavel.ngl.alarmclock.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Database class, which will provide the basic CRUD services
 */
public class Model implements Crudable {
    private static final String TAG = Model.class.getName();

    private String mModel = null;
    private String mPrimary = null;

    private SQLiteDatabase mDb = null;
    private SQLiteWrapper mSql = null;

    public Model(Context context, String model, String primary) {
        mModel = model;
        mPrimary = primary;

        mSql = new SQLiteWrapper(context);

        // The writable database is opened once here and kept until close().
        mDb = mSql.getWritableDatabase();
    }

    /**
     * Closes the current db connection
     */
    public void close() {
        mSql.close();
    }

    /**
     * Runs the passed query and return the results back
     * @param query query to run
     * @return table result
     */
    public ArrayList<ContentValues> query(String query, String[] data) {
        ArrayList<ContentValues> ret = new ArrayList<>();

        // rawQuery takes the full SQL; data fills its ? placeholders in order.
        Cursor cursor = mDb.rawQuery(query, data);
        cursor.moveToFirst();
        ContentValues field;

        while (!cursor.isAfterLast()) {
            field = new ContentValues();

            String [] cols = cursor.getColumnNames();

            for (String col : cols) {
                // Every column is read as a string, so numeric values come back as text in the
                // ContentValues.
                String val = cursor.getString(cursor.getColumnIndex(col));
                field.put(col, val);
            }

            ret.add(field);
            cursor.moveToNext();
        }

        cursor.close();
        return ret;
    }


    /**
     * Inserts the records based on the content specified
     * @param field content values to insert
     * @return id number of newly saved record
     */
    public long insert(ContentValues field) {
        long insertId = mDb.insert(mModel, null, field);

        return insertId;
    }

    /**
     * Selects a particular field or subset of fields from a table based on the
     * condition specified
     * @param condition condition to filter on
     * @param data list of arguments to pass to the condition
     * @return the record in db that matches the condition
     */
    public ArrayList<ContentValues> select(String condition, String[] data) {
        ArrayList<ContentValues> ret = new ArrayList<>();

        Cursor cursor = mDb.query(mModel,
                null,
                condition,
                data,
                null,
                null,
                null
        );

        cursor.moveToFirst();

        ContentValues field;

        while (!cursor.isAfterLast()) {
            field = new ContentValues();

            String [] cols = cursor.getColumnNames();

            for (String col : cols) {
                String val = cursor.getString(cursor.getColumnIndex(col));
                field.put(col, val);
            }

            ret.add(field);
            cursor.moveToNext();
        }

        cursor.close();

        return ret;
    }

    /**
     * Updates the row that matches the condition
     * @param field content values to insert
     * @param condition condition to filter on
     * @param data list of arguments to pass to the condition
     * @return numeric count of rows affected
     */
    public long update(ContentValues field, String condition, String[] data) {
        long updatedRows = mDb.update(mModel, field, condition,data);

        return updatedRows;
    }

    /**
     * Deletes the passed record(s) from table
     * @param condition condition to filter on
     * @param data list of arguments to pass to the condition
     * @return numeric representation of number of rows affected
     */
    public long delete(String condition, String[] data) {
        long deletedRows = mDb.delete(mModel, condition, data);

        return deletedRows;
    }

    public String getField(String field, String column, String pkValue) {
        // " = ?" is appended to the column name and pkValue bound to it.
        Cursor cursor = mDb.query(mModel, new String[] { field }, column + " = ?", new String[] {pkValue}, null, null, null);
        cursor.moveToFirst();

        String ret = null;

        // With no matching row the cursor has no current row, getString throws, and null is
        // returned.
        try { ret = cursor.getString(0); }
        catch (Exception e) { }

        cursor.close();

        return ret;
    }
}
