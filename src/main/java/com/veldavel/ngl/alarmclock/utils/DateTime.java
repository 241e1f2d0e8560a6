package com.veldavel.ngl.alarmclock.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTime {

    /**
     * gives today date with time
     *
     * @return String in format 'yyyy-MM-dd HH:mm:ss'
     */
    public static String getDateTimeToday(){
        // A new formatter each call, using the default locale and time zone; HH gives 24-hour
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateToday = sdf.format(Calendar.getInstance().getTime());
        return dateToday;
    }
}
