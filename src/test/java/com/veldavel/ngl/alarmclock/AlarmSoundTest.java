/*
 * Tests AlarmSound.setSound by reading back the data source it puts on a fresh MediaPlayer for a
 * given sleep span. A sleep under one minute gets the default notification sound. From one minute
 * to under five it gets the default ringtone. From five minutes on it gets a bundled raw sound. A
 * paid raw sound uses up one stored alarm. The same media shadows as AlarmReceiverActivityTest let
 * any source be set, and they map raw resources to "raw@offset".
 */
package com.veldavel.ngl.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSoundTest {
    private static final long MINUTE = 60 * 1000;
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Before
    public void givePlayableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
    }

    @Test
    public void picksSoundFromSleepSpan() throws Exception {
        // The boundaries are exact. MINUTE - 1 gives the notification sound, MINUTE and 5 * MINUTE
        // - 1 give the ringtone, and 5 * MINUTE gives a raw sound.
        assertEquals(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                soundFor(MINUTE - 1));
        assertEquals(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                soundFor(MINUTE));
        assertEquals(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                soundFor(5 * MINUTE - 1));
        // Storage starts empty, so no paid alarms are left and the raw sound must be a free one.
        assertTrue(rawSounds(activity, AlarmSound.getFreeSoundIdList()).contains(soundFor(5 * MINUTE)));
    }

    @Test
    public void worksFromAnyContextAndReportsAnUnplayableSound() throws Exception {
        assertTrue(rawSounds(activity, AlarmSound.getFreeSoundIdList())
                .contains(soundFor(activity.getApplicationContext(), 5 * MINUTE)));

        // addException makes setting the ringtone source throw. setSound must pass that
        // IOException on instead of falling back to another sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException("no ringtone"));
        assertThrows(IOException.class, () -> soundFor(MINUTE));
    }

    @Test
    public void paidSoundUsesUpOneAlarmLeft() throws Exception {
        List<DataSource> free = rawSounds(activity, AlarmSound.getFreeSoundIdList());
        List<DataSource> paid = rawSounds(activity, AlarmSound.getPaidSoundIdList());
        // Forty credits for forty picks means the count can never run out during the loop. Each
        // paid pick lowers it by exactly one, and each free pick leaves it as it was.
        AlarmSound.setNumberOfAlarmsLeftWithAllSoundsEnabled(activity, 40);
        int paidPicks = 0;
        for (int i = 0; i < 40; i++) {
            int before = AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(activity);
            DataSource sound = soundFor(8 * 60 * MINUTE);
            boolean isPaid = paid.contains(sound);
            assertTrue(isPaid || free.contains(sound));
            assertEquals(isPaid ? before - 1 : before, AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(activity));
            paidPicks += isPaid ? 1 : 0;
        }
        // The test needs at least one of the forty eight-hour picks to land on a paid sound.
        assertTrue(paidPicks > 0);
    }

    private DataSource soundFor(long sleepMs) throws IOException {
        return soundFor(activity, sleepMs);
    }

    private DataSource soundFor(Context context, long sleepMs) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        AlarmSound.setSound(context, mediaPlayer, 0, sleepMs);
        return shadowOf(mediaPlayer).getDataSource();
    }

    /** The data sources that the given raw sounds give under the "raw@offset" transform. */
    static List<DataSource> rawSounds(Context context, int[] ids) {
        List<DataSource> sounds = new ArrayList<>();
        for (int id : ids) {
            // The start offset of each resource inside the package tells the sounds apart under
            // the "raw@offset" transform.
            sounds.add(DataSource.toDataSource("raw@" + context.getResources().openRawResourceFd(id).getStartOffset()));
        }
        return sounds;
    }
}
