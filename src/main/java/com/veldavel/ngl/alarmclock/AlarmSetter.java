/*
 * Schedules, cancels and reports the one alarm, held in a single shared instance from getInstance.
 * setAlarm registers an activity PendingIntent for AlarmReceiverActivity that carries the sleep
 * and wake times, and persists the wake time. cancelAlarm rebuilds the same PendingIntent to
 * cancel that alarm and deletes the stored time. Static helpers format the alarm time and the time
 * left, and one ongoing notification shows the set time.
 */
package com.veldavel.ngl.alarmclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AlarmSetter {
    /**
     * Holds the wake time as a decimal string; setAlarm writes it, cancelAlarm and
     * AlarmReceiverActivity.stopAlarm remove it.
     */
    public static final String SYSKEY_TIMEMS = "main_timems";

    private PendingIntent mPendingIntent = null;
    private AlarmManager mAlarmManager = null;
    private NotificationManager mNotificationManager = null;

    private static AlarmSetter mInstance = null;

    private AlarmSetter() {
    }

    public void cancelAlarm(Context context) {
        // Rebuilds an intent with the same target and request code 0. Extras don't count toward
        // PendingIntent matching, so this matches the alarm from setAlarm even when this instance
        // never created one.
        if (mPendingIntent == null) {
            Intent intent = new Intent(context, AlarmReceiverActivity.class);
            mPendingIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        mAlarmManager.cancel(mPendingIntent);

        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(context);
        sys.remove(SYSKEY_TIMEMS);
        sys.close();
    }

    public static String getAlarmInText(long timeMsToAlarm) {
        Calendar calendar = Calendar.getInstance();
        Date timeNow = calendar.getTime();

        String strHhMm = getTimeToAlarmInHhMm(timeMsToAlarm);

        long remainingTimeMillis = timeMsToAlarm - timeNow.getTime();
        // A past time is treated as the same clock time tomorrow: target 06:00 and now 07:00 gives
        // -1 h, plus 24 h, 23 h.
        if(remainingTimeMillis < 0) {
            remainingTimeMillis += (24 * 60 * 60 * 1000);
        }

        // Seconds are truncated, and units that are zero are left out: 8 h 0 min 30 s left gives
        // "07:00 : Alarm in 8 hours 30 secs ". With nothing left, the text ends at "Alarm in ".
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(remainingTimeMillis);
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = (totalSeconds / 3600) % 24;
        long days = (totalSeconds / 86400);

        String msg = strHhMm + " : Alarm in ";
        if (days > 0) {
            msg += "" + days + " days ";
        }
        if (hours > 0) {
            msg += "" + hours + " hours ";
        }
        if (minutes > 0) {
            msg += "" + minutes + " mins ";
        }
        if (seconds > 0) {
            msg += "" + seconds + " secs ";
        }

        return msg;
    }

    public static String getTimeToAlarmInHhMm(long timeMsToAlarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMsToAlarm);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String strTime = sdf.format(calendar.getTime());

        return strTime;
    }

    public void showInNotificationBar(Context context, long timeMsToAlarm) {
        String strTime = getTimeToAlarmInHhMm(timeMsToAlarm);

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Tapping the notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        String msg = "Alarm in " + strTime;
        NotificationCompat.Builder ncb = new NotificationCompat.Builder(context)
                .setContentTitle("Alarm")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ncb.setSmallIcon(R.drawable.ic_notif_icon_white_transparent);
        } else {
            ncb.setSmallIcon(R.mipmap.ic_launcher);
        }
        ncb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        ncb.setContentIntent(pi);
        Notification notification = ncb.build();
        // Ongoing and no-clear keep the user from swiping the notification away; stopAlarm or
        // removeNotification removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // The fixed id 1 makes a later call replace the notification instead of adding a second
        // one.
        mNotificationManager.notify(1, notification);
    }

    public void removeNotification(Context context) {
        try {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            mNotificationManager.cancelAll();
        } catch (Exception e) {
        }
    }

    public void setAlarm(Context context, long timeMsToAlarm) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiverActivity.class);
        // The sleep time is the moment the alarm is set; the receiver uses the span from it to the
        // wake time to choose the sound and the rate prompt.
        intent.putExtra(AlarmReceiverActivity.IK_SLEEP_TIME_MS, Calendar.getInstance().getTime().getTime());
        intent.putExtra(AlarmReceiverActivity.IK_WAKE_TIME_MS, timeMsToAlarm);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so setting again moves the single alarm and refreshes both times.
        mPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The exact and idle-allowed variants keep the alarm from being deferred on newer
            // releases.
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMsToAlarm, mPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat, plain set() may be deferred and batched, while setExact fires at the
            // given time.
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMsToAlarm, mPendingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeMsToAlarm, mPendingIntent);
        }

        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(context);
        sys.set(SYSKEY_TIMEMS, "" + timeMsToAlarm);
        sys.close();
    }

    public long getSavedTimeMsToAlarm(Context context) {
        // Stays -1 when nothing is stored or the stored text is not a number.
        long timeMsToAlarm = -1;
        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(context);
        String strTimeMs = sys.getValue(SYSKEY_TIMEMS);
        sys.close();
        if (strTimeMs != null) {
            try {
                timeMsToAlarm = Long.parseLong(strTimeMs);
            } catch (Exception ex) {
            }
        }

        return timeMsToAlarm;
    }

    public static AlarmSetter getInstance() {
        if (mInstance == null) {
            mInstance = new AlarmSetter();
        }

        return mInstance;
    }
}
