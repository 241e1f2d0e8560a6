/*
 * Declares the table operations a model offers: insert, conditional select, update and delete with
 * bound arguments, and a single-column lookup.
 */
package com.veldavel.ngl.alarmclock.model;

import android.content.ContentValues;

import java.util.ArrayList;

public interface Crudable {
    long insert(ContentValues colVal);
    ArrayList<ContentValues> select(String condition, String[] data);
    long update(ContentValues colVal, String condition, String[] data);
    long delete(String condition, String[] data);

    String getField(String field, String column, String pkValue);
}
