/*
 * Tests MainActivity opened through the app's launcher intent. It checks the initial labels, and
 * that setting schedules exactly one RTC_WAKEUP alarm at the picked minute. It also checks the
 * saved time and the ongoing notification, that cancelling clears all three, and the billing flow.
 * Billing runs against a BillingClient whose static store is filled with addProduct and
 * addOwnedPurchase, and reset after each test so nothing carries into the next.
 */
package com.veldavel.ngl.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.veldavel.ngl.alarmclock.model.System;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // The store is static and would otherwise outlive the test that filled it.
        BillingClient.reset();
    }

    /** The README's start command: the app opened from its launcher intent. */
    @Test
    public void opensFromLauncher() {
        MainActivity activity = open();
        assertEquals("No alarm set", text(activity, R.id.tAlarm));
        assertEquals("Alarms left with all sounds: 0", text(activity, R.id.tAlarmsLeft));
        assertEquals("Unlock all sounds", text(activity, R.id.btnUnlock));
    }

    @Test
    public void setsAlarmAtNextPickedTime() {
        MainActivity activity = open();
        Calendar ahead = Calendar.getInstance();
        // Example: at 22:40, adding 90 minutes gives 00:10. Picking 00:10 lands in the past today,
        // so setAlarm moves it to tomorrow, which matches this calendar's date.
        ahead.add(Calendar.MINUTE, 90);
        long expected = pickAndSet(activity, ahead);
        assertScheduledAt(expected);
        // Truncating to the minute leaves between 89 and 90 minutes, which is displayed as 1 whole
        // hour.
        assertTrue(text(activity, R.id.tAlarm).startsWith(AlarmSetter.getTimeToAlarmInHhMm(expected) + " : Alarm in 1 hours"));

        Notification notification = onlyNotification();
        assertEquals("Alarm in " + AlarmSetter.getTimeToAlarmInHhMm(expected), shadowOf(notification).getContentText());
        assertTrue(shadowOf(notification).isOngoing());
        // Tapping the notification must bring back the start screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -30);
        // A time 30 minutes ago has passed today, so the alarm is expected 24 hours after it,
        // about 23.5 hours away, hence "23 hours" below.
        long tomorrow = pickAndSet(activity, past) + 24L * 60 * 60 * 1000;
        assertScheduledAt(tomorrow);

        // A newly opened screen must read the saved alarm back from storage.
        assertTrue(text(open(), R.id.tAlarm).startsWith(AlarmSetter.getTimeToAlarmInHhMm(tomorrow) + " : Alarm in 23 hours"));
    }

    @Test
    public void cancelsAlarm() {
        MainActivity activity = open();
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.MINUTE, 90);
        pickAndSet(activity, ahead);

        // performClick works here because the start screen uses click listeners, unlike the
        // ringing screen.
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(new System(app).getValue(AlarmSetter.SYSKEY_TIMEMS));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("No alarm set", text(activity, R.id.tAlarm));
    }

    @Test
    public void unlockShowsPriceAndAnswersUnpaid() throws Exception {
        // The product must be listed before open(), because the price is fetched as soon as
        // billing setup finishes.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + AlarmSound.SKU_ENABLED_ALL_100
                + "\",\"type\":\"inapp\",\"price\":\"€1.99\"}"));
        MainActivity activity = open();
        assertEquals("Unlock all sounds (€1.99)", text(activity, R.id.btnUnlock));

        activity.findViewById(R.id.btnUnlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting a purchase with nothing owned must not add any alarms.
        assertEquals(0, AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(activity));
        assertEquals("Alarms left with all sounds: 0", text(activity, R.id.tAlarmsLeft));
    }

    @Test
    public void consumedPurchaseAdds100Alarms() throws Exception {
        MainActivity activity = open();
        Purchase purchase = new Purchase("{\"productId\":\"" + AlarmSound.SKU_ENABLED_ALL_100
                + "\",\"purchaseToken\":\"token-1\"}", "signature");
        BillingClient.addOwnedPurchase(purchase);

        // Calls the callback directly in place of a completed purchase flow; the consume and its
        // callback run on the idle that follows.
        activity.onPurchasesUpdated(Arrays.asList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(activity));
        assertEquals("Alarms left with all sounds: 100", text(activity, R.id.tAlarmsLeft));
        // After a successful consume, the store must no longer list the purchase as owned.
        assertTrue(BillingClient.newBuilder(app).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    private MainActivity open() {
        // Also checks that the manifest's launcher entry is MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets the billing setup and price callbacks run before the test reads the labels.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks the hour and minute of the given time and taps set; returns that time to the minute. */
    private static long pickAndSet(MainActivity activity, Calendar time) {
        TimePicker picker = activity.findViewById(R.id.timePicker);
        picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(time.get(Calendar.MINUTE));
        activity.findViewById(R.id.btnSet).performClick();
        // Mirrors the zeroing in setAlarm so the returned time equals the scheduled trigger.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    private void assertScheduledAt(long timeMs) {
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(timeMs, alarms.get(0).getTriggerAtMs());
        assertTrue(alarms.get(0).isAllowWhileIdle());
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiverActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(timeMs, intent.getLongExtra(AlarmReceiverActivity.IK_WAKE_TIME_MS, 0));
        // The sleep-time extra must fall within the day before the wake time.
        assertTrue(intent.getLongExtra(AlarmReceiverActivity.IK_SLEEP_TIME_MS, 0) > timeMs - 24L * 60 * 60 * 1000);
        // The saved alarm time is stored as its decimal string.
        assertEquals("" + timeMs, new System(app).getValue(AlarmSetter.SYSKEY_TIMEMS));
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
