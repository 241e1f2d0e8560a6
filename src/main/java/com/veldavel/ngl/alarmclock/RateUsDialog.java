/*
 * Shows a dialog that asks the user to rate the app, and reports the answer to a listener. Rate
 * opens the store page for the given package through a market URI and then calls onRate. The
 * negative button, the back key and a touch outside the dialog each call onCancel. A new dialog is
 * built on every show call, and the listener is called without a null check, so it must not be
 * null.
 */
package com.veldavel.ngl.alarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks to rate the app: rating opens its store page, declining or going back cancels.
 */
public class RateUsDialog {
    /**
     * A shown dialog reports at most one of these two calls. A button dismisses the dialog rather
     * than cancelling it, so the negative button does not also fire the cancel listener.
     */
    public interface OnRateListener {
        void onRate();

        void onCancel();
    }

    private Activity mActivity;
    private String mAppPackage;
    private OnRateListener mOnRateListener;

    public RateUsDialog(Activity activity, String appPackage, OnRateListener onRateListener) {
        mActivity = activity;
        mAppPackage = appPackage;
        mOnRateListener = onRateListener;
    }

    public void show() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store page opens before onRate runs, so the listener may finish the
                        // activity afterwards.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + mAppPackage)));
                        mOnRateListener.onRate();
                    }
                })
                .setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnRateListener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mOnRateListener.onCancel();
                    }
                })
                .show();
    }
}
