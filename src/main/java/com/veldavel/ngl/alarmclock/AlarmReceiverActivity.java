/*
 * Runs the screen that opens when the scheduled alarm fires: it reads the sleep and wake times
 * from the launching intent, starts sound and vibration at once, and loads an interstitial ad. The
 * screen moves through three view states: the please-wait text, then the ad button or the stop
 * button. The ad listener and the ad button move it between them, so the stop button appears only
 * after the ad closes, after a failed load, or after a tap on the ad button while no ad is loaded.
 * Stopping releases the player, the vibrator, the notifications and the saved alarm time. It may
 * then show a rate dialog before the screen finishes.
 */
package com.veldavel.ngl.alarmclock;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavel.ngl.alarmclock.utils.WakeLocker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class AlarmReceiverActivity extends AppCompatActivity {
    /**
     * Intent extra keys, filled by AlarmSetter.setAlarm; a missing extra reads as -1 in onCreate.
     */
    public static final String IK_WAKE_TIME_MS = "wake-time-ms";
    public static final String IK_SLEEP_TIME_MS = "sleep-time-ms";
    /**
     * Only the stored value "1" counts as rated; absence or any other value keeps the rate dialog
     * eligible.
     */
    public static final String SYS_KEY_HAS_RATED = "sys_key_has_rated";

    private MediaPlayer mMediaPlayer = null;
    private Vibrator mVibrator = null;
    private Handler mLoopingHandler = null;
    private Runnable mLoopingRunnable = null;
    /**
     * Set when stopAlarm releases the player, so a restart runnable that is already running does
     * not start the player again.
     */
    private boolean mIsAlarmStoppedByUser = false;
    private long mSleepTimeMs;
    private long mWakeTimeMs;
    private Activity mActivity;
    private Button mBtnShowAd;
    private Button mBtnStop;
    private InterstitialAd mInterstitialAd;
    /**
     * Called once the rate step is over, whatever the user chose; the stop button passes one that
     * finishes the screen.
     */
    private interface OnDoneListener {
        void onDone();
    }
    private TextView mtPleaseWait;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_receiver);

        mActivity = this;

        // Retrieve the alarm times from the intent
        Intent intent = getIntent();
        mSleepTimeMs = intent.getLongExtra(IK_SLEEP_TIME_MS, -1);
        mWakeTimeMs = intent.getLongExtra(IK_WAKE_TIME_MS, -1);

        // Keep the device awake while the alarm starts
        WakeLocker.acquire(this);

        mtPleaseWait = findViewById(R.id.tPleaseWait);
        mBtnShowAd = findViewById(R.id.btnShowAd);
        mBtnShowAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showInterstitialAd();
                return false;
            }
        });
        mBtnStop = findViewById(R.id.btnStop);
        mBtnStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift that ends a tap stops the alarm, so one tap opens one rate dialog.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                stopAlarm();
                showRateUsWhenAppropriate(new OnDoneListener() {
                    @Override
                    public void onDone() {
                        finish();
                    }
                });
                // Returning false keeps the event unconsumed; stopAlarm tolerates already-null
                // fields.
                return false;
            }
        });

        // The ad load starts first; its listener later replaces the please-wait state set just
        // below with the ad or the stop button.
        createNewInterstitialAd();
        hideAllButtons();
        // If the sleep and wake extras are both missing, the span is 0 minutes and setSound picks
        // the notification sound.
        playSound(mSleepTimeMs, mWakeTimeMs);
        vibrate();

        // Release the wakelock
        WakeLocker.release();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen while it rings silences the alarm as the stop button does.
        stopAlarm();
        super.onDestroy();
    }

    private void showViewAdButton() {
        mtPleaseWait.setVisibility(View.GONE);
        mBtnStop.setVisibility(View.GONE);
        mBtnShowAd.setVisibility(View.VISIBLE);
    }

    private void showStopButton() {
        mtPleaseWait.setVisibility(View.GONE);
        mBtnStop.setVisibility(View.VISIBLE);
        mBtnShowAd.setVisibility(View.GONE);
    }

    private void hideAllButtons() {
        mtPleaseWait.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.GONE);
        mBtnShowAd.setVisibility(View.GONE);
    }

    private void showInterstitialAd() {
        // With no loaded ad, the tap falls through to the stop button so the user is never left
        // without a way to stop.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            hideAllButtons();
            mInterstitialAd.show();
        } else {
            showStopButton();
        }
    }

    private void createNewInterstitialAd() {
        mInterstitialAd = new InterstitialAd(AlarmReceiverActivity.this);

        mInterstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
        // Loading shows the ad button; a failed load or a closed ad shows the stop button instead.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showViewAdButton();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                showStopButton();
            }

            @Override
            public void onAdClosed() {
                showStopButton();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Reads the rated flag and shows the dialog only for an unrated app, after a sleep span of at
     * least 60 minutes and a stop within 2 minutes of the wake time. On every path that skips the
     * dialog, onDone is called directly; with the dialog shown, onDone runs from the dialog's rate
     * or cancel callback.
     */
    private void showRateUsWhenAppropriate(final OnDoneListener onDoneListener) {
        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(this);
        String sHasRated = sys.getValue(SYS_KEY_HAS_RATED, null);
        sys.close();

        if (sHasRated == null || !sHasRated.equals("1")) {
            long alarmOffTimeMs = Calendar.getInstance().getTime().getTime();
            // Example: set at 23:00 for 07:00 gives 480 minutes; a stop at 07:01 is 60000 ms late,
            // under 120000, so the dialog shows; a stop at 07:03 is 180000 ms late, so the screen
            // just finishes.
            long sleepDurationInMs = (mWakeTimeMs - mSleepTimeMs);
            double sleepDurationInMins = sleepDurationInMs * 1d / 1000d / 60d;
            // ALARM SLEEP TIME OF AT LEAST 60 MINUTES AND STOPPED WITHIN 2 MIN
            if (sleepDurationInMins >= 60d && alarmOffTimeMs - mWakeTimeMs < 120000L) {
                RateUsDialog rateUsDialog = new RateUsDialog(this, "com.veldavel.ngl.alarmclock", new RateUsDialog.OnRateListener() {
                    @Override
                    public void onRate() {
                        int alarmsNb = AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(mActivity);
                        // Rating adds five to the count of alarms that may draw from the paid
                        // sound list, then records the rated flag.
                        AlarmSound.setNumberOfAlarmsLeftWithAllSoundsEnabled(mActivity, alarmsNb + 5);
                        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(mActivity);
                        sys.set(SYS_KEY_HAS_RATED, "1");
                        sys.close();
                        if (onDoneListener != null) {
                            onDoneListener.onDone();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (onDoneListener != null) {
                            onDoneListener.onDone();
                        }
                    }
                });
                rateUsDialog.show();
            } else {
                if (onDoneListener != null) {
                    onDoneListener.onDone();
                }
            }
        } else {
            if (onDoneListener != null) {
                onDoneListener.onDone();
            }
        }
    }

    private void stopAlarm() {
        // Drops a restart that is posted but has not run yet, so a stop during the 500 ms gap
        // stays silent.
        if (mLoopingHandler != null && mLoopingRunnable != null) {
            mLoopingHandler.removeCallbacks(mLoopingRunnable);
            mLoopingRunnable = null;
            mLoopingHandler = null;
        }

        if (mMediaPlayer != null) {
            mIsAlarmStoppedByUser = true;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }

        // Cancels every notification of the app, including the ongoing one from
        // AlarmSetter.showInNotificationBar. It also removes the saved time, so
        // AlarmSetter.getSavedTimeMsToAlarm returns -1 afterward.
        removeInStatusBar();
        com.veldavel.ngl.alarmclock.model.System sys = new com.veldavel.ngl.alarmclock.model.System(this);
        sys.remove(AlarmSetter.SYSKEY_TIMEMS);
        sys.close();
    }

    private void vibrate() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Repeat index 0 loops the whole pattern: no delay, 1 second on, 1 second off, until
        // cancel.
        long[] pattern = { 0, 1000, 1000 };
        mVibrator.vibrate(pattern, 0);
    }

    private void removeInStatusBar() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
        }
    }

    private void playSound(long sleepTimeMs, long wakeTimeMs) {
        mMediaPlayer = new MediaPlayer();

        try {
            AlarmSound.setSound(AlarmReceiverActivity.this, mMediaPlayer, sleepTimeMs, wakeTimeMs);

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Raises the alarm stream to its maximum without showing volume UI, so the sound plays
            // at full level whatever the user's setting.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // Looping stays off because the completion listener restarts the sound itself, after a
            // 500 ms pause.
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    // The Handler binds to the looper of the thread that runs this callback, and
                    // stopAlarm removes the runnable from it.
                    mLoopingHandler = new Handler();
                    mLoopingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (mIsAlarmStoppedByUser == false) {
                                mp.start();
                            }
                        }
                    };

                    mLoopingHandler.postDelayed(mLoopingRunnable, 500);
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so the completion listener is not
                    // called and no restart is scheduled.
                    return true;
                }
            });

            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();
                }
            });
        } catch (Exception ex) {
            // A failure here leaves the alarm silent, while vibration still starts in onCreate.
            ex.printStackTrace();
        }
    }
}
