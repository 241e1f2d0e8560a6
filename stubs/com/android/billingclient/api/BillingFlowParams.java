/*
 * Billing stand-in (see BillingClient): what a purchase flow is for. The stand-in's flow buys
 * nothing, so it reads none of it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
