/*
 * Tests the ringing screen on Robolectric. The ring helper schedules an alarm the way the start
 * screen does, fires it from the shadow AlarmManager and builds AlarmReceiverActivity from the
 * intent that was started. The tests then follow the screen from please-wait, to the show-ad
 * button, to the stop button. They check vibration, playback, volume and the wake lock. They also
 * check what stopping does: the player ends, the notification and saved time are cleared, and the
 * rating dialog appears only after a long enough sleep. The @Before hooks make the shadow media
 * player accept sounds and record the player the activity creates.
 */
package com.veldavel.ngl.alarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.veldavel.ngl.alarmclock.model.System;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverActivityTest {
    private static final long MINUTE = 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowMediaPlayer player;
    private ActivityController<AlarmReceiverActivity> controller;

    @Before
    public void givePlayableMedia() {
        // Every data source plays for 300 ms with no preparation delay, which makes the completion
        // and restart timings below predictable.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Raw resources are identified by their offset, so the data sources can be compared with
        // rawSounds from AlarmSoundTest.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Only the latest created player is kept; the assertions assume the one that rings is that
        // player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @Test
    public void ringsThenShowsAdThenStopButton() {
        AlarmReceiverActivity activity = ring(30 * MINUTE);
        // By the time onCreate returns, the most recent wake lock must already have been let go.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertVisible(activity, R.id.tPleaseWait);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration pattern is a 0 ms delay, then 1000 ms on and 1000 ms off.
        assertArrayEquals(new long[] {0, 1000, 1000}, shadowOf(vibrator).getPattern());

        // Runs the posted work, after which the sound is playing and the show-ad button has
        // replaced please-wait.
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        // A 30-minute sleep with no paid alarms left must use one of the bundled free sounds.
        assertTrue(AlarmSoundTest.rawSounds(app, AlarmSound.getFreeSoundIdList()).contains(player.getDataSource()));
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertVisible(activity, R.id.btnShowAd);

        // After the 300 ms clip the player has completed, and within the next 500 ms it must be
        // playing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // This uses tap rather than performClick, because the screen's buttons react to touch
        // events.
        tap(activity.findViewById(R.id.btnShowAd));
        assertVisible(activity, R.id.btnStop);
    }

    @Test
    public void stopAfterLongSleepAsksForRatingOnce() {
        // Sixty-one minutes of sleep triggers the rating prompt, while thirty minutes does not, so
        // the threshold lies between the two.
        AlarmReceiverActivity activity = ringAndStop(61 * MINUTE);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
        // Stopping must clear both the notification and the saved alarm time.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(new System(app).getValue(AlarmSetter.SYSKEY_TIMEMS));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The activity stays open while the dialog waits for an answer.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.veldavel.ngl.alarmclock", store.getDataString());
        // Each test starts with empty storage, so the 5 alarms here are all from rating.
        assertEquals(5, AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(activity));
        assertEquals("1", new System(app).getValue(AlarmReceiverActivity.SYS_KEY_HAS_RATED));
        assertTrue(activity.isFinishing());

        // The reset clears the last dialog so the null check below is meaningful. With the rated
        // flag stored, the second long sleep finishes at once.
        ShadowAlertDialog.reset();
        assertTrue(ringAndStop(61 * MINUTE).isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declinedRatingJustFinishes() {
        AlarmReceiverActivity activity = ringAndStop(61 * MINUTE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Declining grants no alarms, stores no rated flag and starts no store activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(activity));
        assertNull(new System(app).getValue(AlarmReceiverActivity.SYS_KEY_HAS_RATED));
    }

    @Test
    public void stopAfterShortSleepFinishesWithoutDialog() {
        assertTrue(ringAndStop(30 * MINUTE).isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingWhileRingingSilencesIt() {
        ring(30 * MINUTE);
        idle();
        // Destroying the activity mid-ring must end the player and stop the vibration.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
    }

    /** Sets the alarm as the app does, fires its PendingIntent and opens the started activity. */
    private AlarmReceiverActivity ring(long sleepMs) {
        // The fully qualified name is needed because this package's System import hides
        // java.lang.System.
        long wakeTimeMs = java.lang.System.currentTimeMillis() + sleepMs;
        AlarmSetter.getInstance().setAlarm(app, wakeTimeMs);
        AlarmSetter.getInstance().showInNotificationBar(app, wakeTimeMs);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        // Firing the PendingIntent only records the launch; building from that intent gives the
        // activity the extras the alarm carried.
        Intent started = shadowOf(app).getNextStartedActivity();
        // Only create() runs, so the first assertions see the state right after onCreate.
        controller = Robolectric.buildActivity(AlarmReceiverActivity.class, started).create();
        return controller.get();
    }

    private AlarmReceiverActivity ringAndStop(long sleepMs) {
        AlarmReceiverActivity activity = ring(sleepMs);
        // Idling first is needed so the show-ad button is visible before it is tapped, and that
        // tap is what reveals the stop button.
        idle();
        tap(activity.findViewById(R.id.btnShowAd));
        tap(activity.findViewById(R.id.btnStop));
        return activity;
    }

    private static void assertVisible(AlarmReceiverActivity activity, int onlyVisibleId) {
        // Exactly one of the three views may be VISIBLE; the others must be GONE, not INVISIBLE.
        for (int id : new int[] {R.id.tPleaseWait, R.id.btnShowAd, R.id.btnStop}) {
            assertEquals(id == onlyVisibleId ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    /** A tap as the touch screen gives it: the buttons listen to touches, not clicks. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up event at (0, 0) with the same timestamp, which together make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void idle() {
        // Runs only the tasks due now. Delayed tasks such as a restart need idleFor to move the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
