/*
 * Picks what the alarm plays and keeps a stored count of alarms still allowed to use the paid
 * sound list. setSound bases the choice on the span between setting the alarm and its wake time.
 * Short spans play the system notification or ringtone sound; longer spans play a random bundled
 * raw sound. Each time the paid list is chosen, it uses up one of that count, which the rate
 * dialog in AlarmReceiverActivity raises by five.
 */
package com.veldavel.ngl.alarmclock;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import java.io.IOException;
import java.util.Random;

public class AlarmSound {
    /**
     * Span bounds in minutes: under 1 gives the notification sound, 1 to under 5 the ringtone.
     */
    public final static double MINS_SOUND_NOTIF = 1d;
    public final static double MINS_SOUND_RINGTONE = 5d;
    public final static String SKU_ENABLED_ALL_100 = "unlock_all_alarm_sounds_100";
    /**
     * Key of the stored count of alarms that may still draw from the paid list.
     */
    public final static String ALARMS_NB_KEY = "alarm_sounds_alarms_nb";

    public static int getNumberOfPaidAlarmSounds() {
        return getPaidSoundIdList().length;
    }

    public static int getNumberOfFreeAlarmSounds() {
        return getFreeSoundIdList().length;
    }

    public static int getNumberOfAllAlarmSounds() {
        return getFreeSoundIdList().length + getPaidSoundIdList().length;
    }

    public static int[] getPaidSoundIdList() {
        return new int[] {
                R.raw.alarm_2_x50,
                R.raw.alarm_3_x50,
                R.raw.alarm_4_x50,
                R.raw.alarm_7_x50,
                R.raw.alarm_9_x50,
                R.raw.alarm_10_x50,
                R.raw.factorywhistle_01_x50,
                R.raw.firetrucks_01_x50,
                R.raw.forest_bright_01_x50,
                R.raw.machinegun_01_x50,
                R.raw.scream_shutup_x50,
                R.raw.vomit_01_x50,
                R.raw.wind_05_x50,
                R.raw.windchimes_01_x50
        };
    }

    public static int[] getFreeSoundIdList() {
        return new int[] {
                R.raw.alarm_1_x50,
                R.raw.alarm_8_x50,
                R.raw.scream_kids_01_x50,
                R.raw.scream_what_x50
        };
    }

    public static void setNumberOfAlarmsLeftWithAllSoundsEnabled(Context context, int newNb) {
        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(context);
        sys.set(ALARMS_NB_KEY, "" + newNb);
        sys.close();
    }

    public static int getNumberOfAlarmsLeftWithAllSoundsEnabled(Context context) {
        int alarmsLeft = 0;
        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(context);
        // An absent value reads as "0", and unparsable text also yields 0, so the free list is
        // used.
        String sAlarmsLeft = sys.getValue(ALARMS_NB_KEY, "0");
        sys.close();

        try {
            alarmsLeft = Integer.parseInt(sAlarmsLeft);
        } catch (Exception ex) { }

        return alarmsLeft;
    }

    /**
     * Chooses the sound from the sleep span: under 1 minute the notification sound, 1 to under 5
     * the ringtone, otherwise a bundled raw sound. A sound that can't be set is thrown to the caller.
     */
    public static void setSound(Context context, MediaPlayer mp, long sleepTimeMs, long wakeTimeMs) throws IOException {
        // Example: 30 s gives 0.5 minutes, the notification sound; 180000 ms gives 3 minutes, the
        // ringtone.
        double minsOfSleep = (wakeTimeMs - sleepTimeMs) * 1d / 1000d / 60d;

        if (0d <= minsOfSleep && minsOfSleep < MINS_SOUND_NOTIF) {
            mp.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else if (MINS_SOUND_NOTIF <= minsOfSleep && minsOfSleep < MINS_SOUND_RINGTONE) {
            mp.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        } else {
            // Spans of 5 minutes or more reach here, and so does a negative span, where the wake
            // time is before the sleep time.
            int alarmsLeft = AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(context);

            int[] soundIdList;
            if (alarmsLeft > 0) {
                int spinMin = 0;
                int spinMax = 10;
                // nextInt(11) gives 0 to 10, so values 0 to 7 choose the paid list in 8 of 11
                // draws.
                int spin = new Random().nextInt((spinMax - spinMin) + 1) + spinMin;

                // SPIN OUT OF 11, 8 CHANCES TO BE A PAID SOUND
                if (spin >= 0 && spin <= 7) {
                    soundIdList = AlarmSound.getPaidSoundIdList();
                    // The count drops only when the paid list is chosen: with 3 left, a spin of 5
                    // stores 2, while a spin of 9 keeps 3.
                    AlarmSound.setNumberOfAlarmsLeftWithAllSoundsEnabled(context, (alarmsLeft - 1));
                } else {
                    soundIdList = AlarmSound.getFreeSoundIdList();
                }
            } else {
                soundIdList = AlarmSound.getFreeSoundIdList();
            }

            int min = 0;
            int max = soundIdList.length - 1;
            Random r = new Random();
            // Index drawn uniformly from 0 to length - 1 of the chosen list, 14 paid or 4 free
            // entries.
            int listIndex = r.nextInt((max - min) + 1) + min;
            int resId = soundIdList[listIndex];
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);

            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player no longer needs the descriptor once setDataSource returns, so it is
            // closed here.
            afd.close();
        }
    }
}
