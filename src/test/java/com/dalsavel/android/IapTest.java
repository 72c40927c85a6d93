/*
 * Tests in-app purchases against the test store kept by DalsavelHost, watching the
 * native_notify_purchase messages in the engine log. A purchase is only reported once the store
 * holds it and it passes verification; a consumable is consumed before the engine hears of it,
 * while remove-ads is reported at once.
 */
package com.dalsavel.android;

import com.dalsavel.android.utils.IabResult;
import com.dalsavel.android.utils.Purchase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IapTest extends GameTestBase {
    private static final String CANDY = "{\"productId\":\"dtts_iap_candy_100\",\"purchaseToken\":\"t1\"}";
    private static final String NO_ADS = "{\"productId\":\"dtts_iap_remove_ads\",\"purchaseToken\":\"t2\"}";

    private boolean notified(String sku) {
        return engine().contains("native_notify_purchase purchaseToken=" + sku);
    }

    @Test
    public void aQueriedPriceIsTheCataloguePriceAsTheGameWritesIt() throws Exception {
        // The engine asks from its own thread.
        Thread engineThread = new Thread(new Runnable() {
            public void run() {
                activity.queryItemPrice("dtts_iap_candy_100");
            }
        });
        engineThread.start();
        // After the engine thread asks, idle runs the store reply on the main looper and the frame
        // passes it on; the price then comes back written as the game expects.
        engineThread.join();
        idle();
        frame();
        assertEquals("0,99&", activity.getItemPrice("dtts_iap_candy_100"));
    }

    @Test
    public void aPurchaseEndsUnpaid() throws Exception {
        // The purchase never completes, so the flow should end with an error logged and no
        // notification.
        activity.purchaseItem("dtts_iap_candy_100", true);
        idle();
        frame();
        assertFalse(notified("dtts_iap_candy_100"));
        assertTrue(log("DalsavelIAP").get(log("DalsavelIAP").size() - 1).startsWith("Error purchasing"));
    }

    @Test
    public void restoreWaitsForSetupAndRefusesAPurchaseThatFailsVerification() throws Exception {
        DalsavelIAP iap = new DalsavelIAP(activity);
        // restorePurchases returns false until store setup has run on the main looper, and true
        // after.
        assertFalse(iap.restorePurchases());
        idle();
        assertTrue(iap.restorePurchases());

        // With this held purchase and signature verification fails, so restoring must not report
        // it.
        DalsavelHost.store.hold(NO_ADS, "c2lnbmF0dXJl");
        assertTrue(iap.restorePurchases());
        idle();
        frame();
        assertFalse(notified("dtts_iap_remove_ads"));
    }

    @Test
    public void aVerifiedConsumableIsConsumedThenNotified() throws Exception {
        DalsavelIAP iap = field(activity, "dalsavelIAP");
        // Calls the purchase listener directly; a purchase the store does not hold is not
        // reported, and once it is held the same purchase is consumed and then reported.
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(CANDY, ""));
        idle();
        frame();
        assertFalse(notified("dtts_iap_candy_100"));

        DalsavelHost.store.hold(CANDY, "");
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(CANDY, ""));
        idle();
        frame();
        assertTrue(notified("dtts_iap_candy_100"));
    }

    @Test
    public void aVerifiedPermanentPurchaseIsNotifiedAtOnce() throws Exception {
        DalsavelIAP iap = field(activity, "dalsavelIAP");
        // Only a frame, no idle: the permanent purchase is reported without waiting on the main
        // looper.
        iap.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(NO_ADS, ""));
        frame();
        assertTrue(notified("dtts_iap_remove_ads"));
    }
}
