package com.veldavel.ngl.alarmclock.model;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Contract for table access: condition strings use ? placeholders filled from the array argument.
 */
public interface Crudable {
    long insert(ContentValues colVal);
    ArrayList<ContentValues> select(String condition, String[] flds);
    long update(ContentValues colVal, String condition, String[] flds);
    long delete(String condition, String[] flds);

    String getField(String field, String condition, String pkValue);
}
