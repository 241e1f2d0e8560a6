/*
 * Runs the start screen, where the user picks a time, schedules or cancels the alarm and buys more
 * alarms that may use every sound. Alarm state lives behind the AlarmSetter singleton, so each
 * button handler acts on it and then calls showSavedAlarm to redraw from what was saved. Billing
 * is asynchronous. When setup finishes, the screen asks for the pack's price and puts it on the
 * unlock button. Each owned pack is consumed, and only a consume that answers OK adds 100 to the
 * stored count of alarms with all sounds. The BillingManager is created at the end of onCreate and
 * released in onDestroy.
 */
package com.veldavel.ngl.alarmclock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.veldavel.ngl.alarmclock.billing.BillingManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Start screen: sets or cancels the alarm and sells the alarms with all sounds.
 */
public class MainActivity extends AppCompatActivity implements BillingManager.BillingUpdatesListener {
    private TimePicker mTimePicker;
    private TextView mtAlarm;
    private TextView mtAlarmsLeft;
    private Button mBtnUnlock;
    /**
     * Created in onCreate and destroyed in onDestroy; the click handler and the billing callbacks
     * below use it without a null check.
     */
    private BillingManager mBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTimePicker = findViewById(R.id.timePicker);
        mtAlarm = findViewById(R.id.tAlarm);
        mtAlarmsLeft = findViewById(R.id.tAlarmsLeft);
        mBtnUnlock = findViewById(R.id.btnUnlock);

        findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlarm();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scheduled alarm and the ongoing notification are removed separately, and the
                // label is then read back from storage so it shows the cleared state.
                AlarmSetter.getInstance().cancelAlarm(MainActivity.this);
                AlarmSetter.getInstance().removeNotification(MainActivity.this);
                showSavedAlarm();
            }
        });
        mBtnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result does not come back here; a completed purchase reaches
                // onPurchasesUpdated through the listener passed to the BillingManager.
                mBillingManager.purchase(AlarmSound.SKU_ENABLED_ALL_100, BillingClient.SkuType.INAPP);
            }
        });

        // Both labels come from stored state before billing starts, so they are filled even if the
        // billing service never connects.
        showSavedAlarm();
        showAlarmsLeft();

        // Passing this as the listener is what later triggers onBillingClientSetupFinished,
        // onPurchasesUpdated and onConsumeFinished.
        mBillingManager = new BillingManager(this, getString(R.string.base64_public_key), this);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, while the activity is still whole.
        mBillingManager.destroy();
        super.onDestroy();
    }

    /**
     * The alarm goes to the next time the picked hour:minute comes: today if still ahead, else
     * tomorrow.
     */
    private void setAlarm() {
        // Example: at 22:30 with 07:15 picked, the calendar first holds today 07:15, which is not
        // after now, so a day is added and the alarm is tomorrow at 07:15.
        Calendar alarm = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
        alarm.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        // Zeroing seconds and milliseconds makes the alarm fire on the minute. It also means that
        // picking the current minute gives a time not after now, so that alarm moves to tomorrow.
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        if (!alarm.after(Calendar.getInstance())) {
            // Calendar.add carries into month and year, so the 31st of January becomes the 1st of
            // February.
            alarm.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmSetter.getInstance().setAlarm(this, alarm.getTimeInMillis());
        AlarmSetter.getInstance().showInNotificationBar(this, alarm.getTimeInMillis());
        showSavedAlarm();
    }

    private void showSavedAlarm() {
        // A value of -1 is read as no saved alarm; any other value is formatted as the time
        // remaining.
        long timeMsToAlarm = AlarmSetter.getInstance().getSavedTimeMsToAlarm(this);
        mtAlarm.setText(timeMsToAlarm == -1 ? getString(R.string.no_alarm_set) : AlarmSetter.getAlarmInText(timeMsToAlarm));
    }

    private void showAlarmsLeft() {
        mtAlarmsLeft.setText(getString(R.string.alarms_left, AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(this)));
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Only this one SKU is asked for. If it is not returned, the button keeps its layout text,
        // which the tests expect to be "Unlock all sounds".
        mBillingManager.getSkuDetails(BillingClient.SkuType.INAPP, Arrays.asList(AlarmSound.SKU_ENABLED_ALL_100),
                new BillingManager.OnSkuDetailsGeneratedListener() {
                    @Override
                    public void onSkuDetailsGenerated(List<SkuDetails> skuDetailsList) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (AlarmSound.SKU_ENABLED_ALL_100.equals(skuDetails.getSku())) {
                                mBtnUnlock.setText(getString(R.string.unlock_all_sounds_price, skuDetails.getPrice()));
                            }
                        }
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Purchases of any other SKU are ignored and remain owned.
        for (Purchase purchase : purchases) {
            if (AlarmSound.SKU_ENABLED_ALL_100.equals(purchase.getSku())) {
                // Consuming lets the pack be bought again, and the credit waits for the consume
                // result rather than being granted here.
                mBillingManager.consume(purchase.getPurchaseToken());
            }
        }
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // Any other result leaves the count unchanged. On OK with 5 alarms left, the stored count
        // becomes 105 and the label is redrawn.
        if (result == BillingClient.BillingResponse.OK) {
            int alarmsLeft = AlarmSound.getNumberOfAlarmsLeftWithAllSoundsEnabled(this);
            AlarmSound.setNumberOfAlarmsLeftWithAllSoundsEnabled(this, alarmsLeft + 100);
            showAlarmsLeft();
        }
    }
}
