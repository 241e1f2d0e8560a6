/*
 * Billing stand-in: there is no store here. It answers as a store would, on the main looper, but
 * unpaid: it owns nothing and lists no products, and a purchase flow ends with no purchase (the
 * user cancelled). Only a test's own call to addOwnedPurchase or addProduct changes that, and
 * reset() clears it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final List<Purchase> sOwnedPurchases = new ArrayList<>();
    private static final List<SkuDetails> sProducts = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static void addOwnedPurchase(Purchase purchase) {
        sOwnedPurchases.add(purchase);
    }

    public static void addProduct(SkuDetails skuDetails) {
        sProducts.add(skuDetails);
    }

    public static void reset() {
        sOwnedPurchases.clear();
        sProducts.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Builds even with no listener set, unlike the library, whose build() throws; here a null
         * listener fails only later, when launchBillingFlow's posted callback runs.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Answers OK for every feature, unlike the library, which can report the feature as
     * unsupported.
     */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    /**
     * No readiness check, unlike the library, which answers SERVICE_DISCONNECTED before the
     * connection is set up.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (skuType.equals(SkuType.INAPP)) purchases.addAll(sOwnedPurchases);
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> found = new ArrayList<>();
                for (SkuDetails skuDetails : sProducts) {
                    if (params.getSkusList().contains(skuDetails.getSku())
                            && params.getSkuType().equals(skuDetails.getType())) {
                        found.add(skuDetails);
                    }
                }
                listener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int responseCode = BillingResponse.ITEM_NOT_OWNED;
                for (Purchase purchase : sOwnedPurchases) {
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        sOwnedPurchases.remove(purchase);
                        responseCode = BillingResponse.OK;
                        break;
                    }
                }
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }
}
