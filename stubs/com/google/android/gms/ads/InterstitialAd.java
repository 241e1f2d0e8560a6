/*
 * Ad stand-in: there is no ad network here. loadAd answers later, on the main looper, with a
 * loaded ad; show() has nothing to display, so the ad is closed at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener mAdListener = new AdListener() { };
    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mAdListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Closes even if unloaded; the library would do nothing.
     */
    public void show() {
        mLoaded = false;
        mAdListener.onAdClosed();
    }
}
