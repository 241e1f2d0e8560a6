/*
 * Tests BillingManager against the in-memory BillingClient. The listener writes each callback as a
 * string into events, so the order of callbacks is checked by comparing whole lists. One test
 * signs purchases with a fresh RSA key to check that only verified purchases are passed on and
 * that each token is consumed once. The other checks that a product lookup returns only the
 * products the store lists.
 */
package com.veldavel.ngl.alarmclock.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final List<String> events = new ArrayList<>();
    private final BillingManager.BillingUpdatesListener listener = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            events.add("setup");
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            events.add("consumed " + token + " " + result);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            for (Purchase purchase : purchases) events.add("purchase " + purchase.getPurchaseToken());
        }
    };

    @After
    public void resetStore() {
        BillingClient.reset();
    }

    @Test
    public void handsOnVerifiedPurchasesAndConsumesThemOnce() throws Exception {
        // A new key pair is made each run, and its X.509-encoded public key is given to the
        // manager in Base64.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String good = "{\"productId\":\"sku\",\"purchaseToken\":\"good\"}";
        String forged = "{\"productId\":\"sku\",\"purchaseToken\":\"forged\"}";
        BillingClient.addOwnedPurchase(new Purchase(good, sign(keys, good)));
        // The forged purchase carries the good purchase's signature, which does not match its own
        // JSON.
        BillingClient.addOwnedPurchase(new Purchase(forged, sign(keys, good)));

        BillingManager manager = new BillingManager(activity, publicKey, listener);
        idle();
        // The setup callback comes first, then only the good purchase; the forged one must be
        // dropped.
        assertEquals(Arrays.asList("setup", "purchase good"), events);

        manager.consume("good");
        // Two consume calls for one token before idling must still produce a single consumed
        // event.
        manager.consume("good");
        idle();
        new BillingManager(activity, publicKey, listener).consume("good");
        idle();
        // Result 0 is BillingResponse.OK. Consuming the same token again from a new manager gives
        // 8, ITEM_NOT_OWNED, because the purchase is gone.
        assertEquals(Arrays.asList("setup", "purchase good", "consumed good 0", "setup", "consumed good 8"), events);
    }

    @Test
    public void handsOnListedProducts() throws Exception {
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"sku\",\"type\":\"inapp\",\"price\":\"€1\"}"));
        final List<SkuDetails> found = new ArrayList<>();
        // An empty key is enough here, since no owned purchases need checking.
        BillingManager manager = new BillingManager(activity, "", listener);
        // Only "sku" is listed in the store, so "other" yields nothing.
        manager.getSkuDetails(BillingClient.SkuType.INAPP, Arrays.asList("sku", "other"),
                new BillingManager.OnSkuDetailsGeneratedListener() {
                    @Override
                    public void onSkuDetailsGenerated(List<SkuDetails> skuDetailsList) {
                        found.addAll(skuDetailsList);
                    }
                });
        idle();
        assertEquals(1, found.size());
        assertEquals("€1", found.get(0).getPrice());
    }

    private static String sign(KeyPair keys, String data) throws Exception {
        // The signature algorithm must match the one the manager verifies with, or the good
        // purchase would be dropped too.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
