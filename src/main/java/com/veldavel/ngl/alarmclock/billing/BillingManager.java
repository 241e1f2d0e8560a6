package com.veldavel.ngl.alarmclock.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles many of the nitty gritty details of setting up in-app billing
 */
public class BillingManager implements PurchasesUpdatedListener {
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private Activity mActivity;
    private BillingUpdatesListener mBillingUpdatesListener;

    private BillingClient mBillingClient;
    private List<Purchase> mPurchases                 = null;
    private Set<String> mTokensToBeConsumed           = null;
    private boolean mIsServiceConnected               = false;
    private int mBillingClientResponseCode            = BILLING_MANAGER_NOT_INITIALIZED;

    private String mPublicKey                         = null;

    /** Verifies that the data was signed with the given signature. The data is in JSON format
     * and signed with a private key.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @throws IOException if the key specification is invalid
     */
    private static boolean ___securityVerifyPurchase(String base64PublicKey, String signedData,
                                                    String signature) throws IOException {
        boolean res = false;

        // Any empty argument yields false without decoding the key.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            PublicKey key = BillingManager.___securityGeneratePublicKey(base64PublicKey);

            res = BillingManager.___securityVerify(key, signedData, signature);
        }

        return res;
    }

    /**
     * Generates a public key object from a Base64 encoded String.
     * @param encodedPublicKey Base64 encoded public key
     * @throws IOException if the key specification is invalid
     */
    public static PublicKey ___securityGeneratePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;

            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     * @param publicKey the public key associated with the developer account
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    public static boolean ___securityVerify(PublicKey publicKey, String signedData, String signature) {
        boolean res = false;

        byte[] signatureBytes;

        // A signature that is not valid Base64 counts as unverified rather than raising.
        try { signatureBytes = Base64.decode(signature, Base64.DEFAULT); }
        catch (IllegalArgumentException e) {
            return false;
        }

        try {
            // The signature is checked as SHA1 with RSA over the bytes of the JSON in the platform
            // default charset; the signer must use the same.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());

            if (sig.verify(signatureBytes)) res = true;
        }
        catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException | SignatureException e) { }

        return res;
    }

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public interface OnSkuDetailsGeneratedListener {
        void onSkuDetailsGenerated(List<SkuDetails> skuDetailsList);
    }

    public BillingManager(Activity activity, String publicKey, final BillingUpdatesListener updatesListener) {
        mActivity = activity;

        mPublicKey = publicKey;

        mBillingUpdatesListener = updatesListener;

        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                refreshCurrentPurchases();
            }
        });
    }

    public void refreshCurrentPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        // Subscriptions are appended only when that query succeeds; a failed
                        // subscription query still returns the in-app purchases.
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    }
                }
                else if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) ;

                // Have we been disposed of in the meantime? If so, or bad result code, then quit
                if (mBillingClient == null || purchasesResult.getResponseCode() != BillingClient.BillingResponse.OK) return;

                // Update the UI and purchases inventory with new list of purchases
                if (mPurchases == null) mPurchases = new ArrayList<>();

                // The list is cleared before onPurchasesUpdated appends, so each refresh replaces
                // the inventory instead of adding duplicates.
                mPurchases.clear();

                onPurchasesUpdated(BillingClient.BillingResponse.OK, purchasesResult.getPurchasesList());
            }
        };

        executeServiceRequest(queryToExecute);
    }

    public void getSkuDetails(final String itemType, final List<String> skuList, final OnSkuDetailsGeneratedListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                params.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            // An empty or failed result never reaches the listener, so callers get
                            // no callback in that case.
                            if (skuDetailsList.size() > 0) listener.onSkuDetailsGenerated(skuDetailsList);
                        }
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    public void purchase(final String skuId, final String billingType) {
        purchase(skuId, null, billingType);
    }

    public void purchase(final String skuId, final ArrayList<String> oldSkus, final String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // setOldSkus may get null from the two-argument purchase overload.
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(skuId)
                        .setType(billingType)
                        .setOldSkus(oldSkus)
                        .build();

                mBillingClient.launchBillingFlow(mActivity, params);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        if (resultCode == BillingClient.BillingResponse.OK) {
            // Only purchases whose signature verifies against mPublicKey are kept; failing ones
            // are dropped without notice to the listener.
            for (Purchase purchase : purchases) {
                if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // mPurchases is created only in refreshCurrentPurchases, so a library callback
                    // arriving before the first refresh reaches this add with mPurchases still
                    // null.
                    mPurchases.add(purchase);
                }
            }

            // The listener receives the live mPurchases list, not a copy, so later refreshes clear
            // and refill the same list it holds.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        }
    }

    public void consume(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        else if (mTokensToBeConsumed.contains(purchaseToken)) return;

        mTokensToBeConsumed.add(purchaseToken);

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        // The token passed back is the one the library reports, which is expected
                        // to match the token consumed.
                        mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
                    }
                });
            }
        };

        executeServiceRequest(consumeRequest);
    }

    public void destroy() {
        // The client is only ended and nulled when it reports ready; otherwise it stays set and
        // later requests can still use it.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();

            // Nulling the client lets a pending refresh see at its disposal check that the manager
            // was destroyed.
            mBillingClient = null;
        }
    }

    /**
     * Returns whether the billing client setup finished with an OK response.
     */
    public boolean isConnected() {
        // mBillingClientResponseCode starts at BILLING_MANAGER_NOT_INITIALIZED, so this is false
        // until setup reports back.
        return this.getBillingClientResponseCode() == BillingClient.BillingResponse.OK;
    }

    public boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        return responseCode == BillingClient.BillingResponse.OK;
    }

    private int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Runs the request right away if the service is connected, otherwise after connecting
     */
    private void executeServiceRequest(Runnable runnable) {
        // When not connected, each request opens a new connection attempt and runs only if that
        // setup returns OK; on any other result the request is dropped.
        if (mIsServiceConnected) runnable.run();
        else startServiceConnection(runnable);
    }

    /**
     * Starts up BillingClient setup process
     * @param executeOnSuccess will be run after successful setup
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The flag is set before running the pending request so requests it issues run
                    // directly instead of reconnecting.
                    mIsServiceConnected = true;

                    if (executeOnSuccess != null) executeOnSuccess.run();
                }

                // The response code is recorded for every setup result, not only OK, so
                // isConnected reflects the latest attempt.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect the next request goes through startServiceConnection again.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        String base64PublicKey = mPublicKey;

        boolean res = false;

        // An invalid key specification counts as a failed verification rather than an error.
        try { res = BillingManager.___securityVerifyPurchase(base64PublicKey, signedData, signature); }
        catch (IOException ignored) { }

        return res;
    }
}
