/*
 * Billing stand-in (see BillingClient): told how consuming a purchase token ended.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
