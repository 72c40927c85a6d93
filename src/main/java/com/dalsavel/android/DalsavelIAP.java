/*
 * Wraps in-app billing through IabHelper for a DalsavelActivity. The constructor builds the helper
 * and starts asynchronous setup, and a successful setup marks the store ready and restores owned
 * purchases. Purchase flows and inventory queries are started on the UI thread, while price
 * caching and every native_notify_purchase call are posted to the game thread. Items whose SKU
 * marks them as consumable are consumed with the store before the game is notified; other items
 * are reported to the game at once. Activity results are handed to the helper through
 * handleActivityResult.
 */
package com.dalsavel.android;

import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.dalsavel.android.utils.IabHelper;
import com.dalsavel.android.utils.IabResult;
import com.dalsavel.android.utils.Inventory;
import com.dalsavel.android.utils.Purchase;
import com.dalsavel.android.utils.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DalsavelIAP {
	private static final String CONSUMABLE = "consumable";
	private static final String PERMANENT = "permanent";
	
	private static final String TAG = "DalsavelIAP";

	// Request code passed to the purchase flow
	static final int RC_REQUEST = 10001;
	
	DalsavelActivity activity;
	
	// Public key, split into several parts
	private String tmp = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyLlHz6BG5Ix1r6CRi+EhLHiOsZ/wP+oEBOgAHhfpFKcna0";
	private String foo = "9x/aQWJ1soaQI/S3GdaNdlM0ECBvahfCJq/y4D9Gq7dbBQeBp6eOtZBucua0PGXexR29yYZ95F02RZyup9s1ny+Raw";
	private String bar = "xTL5Vb45aLVYM35QnjlObY0JNnoyQvgqy+GovGIxHhg+lPNuDyHoH7RspZlK6Tj5MJZgAS2VsyMwAn+XSXy10BEho/";
	private String baz = "Js8j+LRCFVbCAMchvPMu3gQ+xYp2u6JXbgcN+teHt67ZWM+Qwx60YOLfzqGhhn+3AiRw0138YJfU7nco9NUvgfYTgd";
	private String ast = "Iu+MxDD4XKMdzetr9+uNEqvhqwIDAQAB";
	/**
	 * Set only after setup succeeds; until then restorePurchases refuses to run and returns false.
	 */
	private boolean storeIsReady = false;
	
	/**
	 * Joins the five key fragments in a fixed order; the constructor's substring check passes only
	 * when foo and bar end up adjacent in this order.
	 */
	private String getPublicKey() {
		return tmp + foo + bar + baz + ast;
	}
	
	public DalsavelIAP(DalsavelActivity activity) {
		this.activity = activity;
		
		String base64EncodedPublicKey;
		base64EncodedPublicKey = getPublicKey();
		
		// Sanity check that the key was assembled correctly
		if (!base64EncodedPublicKey.contains("+RawxTL5")) {
			throw new RuntimeException("NOPE");
		}
        
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
		
		// Debug logging stays disabled
		mHelper.enableDebugLogging(false);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// On failure the listener returns early, so storeIsReady stays false and no inventory
		// restore happens.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
                    
                    Log.e(TAG, "ERROR - result");
					return;
				}

                // Guards against the helper field having been cleared before setup completed.
                if (mHelper == null) return;
				
				// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				
				storeIsReady = true;
				// Restoring right after setup delivers permanent items and any consumables left
				// unconsumed by an earlier session to the game.
				restorePurchases();
			}
		});
	}
    
    // IabHelper
    private IabHelper mHelper;
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }
            
			// An already-owned result is only logged: tracking and payload verification are
			// skipped, but control falls through to processPurchase so the game still receives the
			// item.
			if (result.isAlreadyOwned()) {
				Log.d(TAG, "Already owned.");
				
			} else if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
				return;
			} else {
				Log.d(TAG, "Purchase successful.");
                
                // The analytics event carries VALUE and CURRENCY only when queryItemPrice has
                // already cached details for this SKU; VALUE is in micros, so a price of 0.99 is
                // sent as 990000.
                Map<String, Object> eventValues = new HashMap<String, Object>();

				SkuDetails details = skuDetails.get(purchase.getSku());
                eventValues.put("ITEM", purchase.getSku());
                if (details != null) {
                    eventValues.put("VALUE", details.getPriceAmountMicros());
                    eventValues.put("CURRENCY", details.getPriceCurrencyCode());
                }
                AppsFlyerLib.getInstance().trackEvent(
                    activity.getApplicationContext(),
                    "af_purchase",
                    eventValues
                );
			}
            
            // Process the purchase
            processPurchase(purchase);
        }
    };
	
	/** Developer payload is not checked; every purchase is accepted. */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
	/**
	 * Returns whatever the helper reports about handling this activity result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Pending batch of SKUs for the next price query; queryItemPrice's runnable swaps it for a
	 * fresh list.
	 */
	private List<String> skus = new ArrayList<String>();
	/**
	 * Display prices keyed by SKU, written on the game thread and read by getItemPrice.
	 */
	private Map<String, String> skuPrices = new HashMap<String, String>();
	private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	
	// Listener that's called when we finish querying the item details
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            Log.d(TAG, "onQueryInventoryFinished: " + result);

            if (result.isFailure()) {
				return;
			}
				
            // Both caches are filled on the game thread, so getItemPrice sees them only after this
            // runnable has run.
            runOnGameThread(new Runnable() { public void run() {
		            for (SkuDetails details : inventory.getAllSkus()) {
                        // Formats the store price for the game: for example "0.99" followed by a
                        // non-breaking space and a euro sign becomes "0,99&".
                        String price = details.getPrice()
                                              .replace(".", ",")
                                              // This is U+00A0 (\xc2\xa0), it's a non-breaking space...
                                              .replace("\u00a0","")
                                              .replace("\u20ac","&");
                        
			            skuPrices.put(details.getSku(), price);
			            skuDetails.put(details.getSku(), details);
                        logDebug(details.getSku() + " => " + price);
		            }
                }});
		}
    };
	
	public void purchaseItem(final String item, final boolean consumable) {
		runOnUiThread(new Runnable() { public void run() {
				// The purchase type string passed to the helper follows the caller's consumable
				// flag, not the SKU prefix test used by isConsumable.
				String itemType = consumable ? CONSUMABLE : PERMANENT;
				mHelper.launchPurchaseFlow(activity, item, RC_REQUEST, mPurchaseFinishedListener, itemType);
            }});
	}
	
	public void queryItemPrice(final String item) {
		logDebug("getItemPrice(" + item + ")");
		// Batches queries: only the first call on an empty list posts a query, and later calls
		// made before that runnable runs just add their item. For example, calls for A and B in
		// the same frame produce one query for [A, B].
		if (skus.isEmpty()) {
			logDebug("getItemPrice => post new runnable");
			runOnUiThread(new Runnable() { public void run() {
					logDebug("getItemPrice => queryInventoryAsync");
					// Swapping in a new list before querying lets the next queryItemPrice call
					// start a new batch instead of changing the list being queried.
					List<String> oldSkus = skus;
					skus = new ArrayList<String>();
					mHelper.queryInventoryAsync(true, oldSkus, mQueryFinishedListener);
	            }});
		}
		skus.add(item);
	}
	
    /**
     * Consumables are consumed with the store first, and the game is notified only when
     * consumption succeeds; permanent items are reported immediately.
     */
    void processPurchase(Purchase purchase) {
        if (isConsumable(purchase)) {
            // Consume on google side, only for non-permanent
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(final Purchase p, IabResult result) {
                    if (result.isSuccess()) {
                        runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.native_notify_purchase(p.getSku());
                            }
                        });
                    } else {
                        logError("Error consuming " + p.getSku() + " with token " + p.getToken() + ": " + result);
                        // A failed consume with no token is retried by re-querying the inventory,
                        // which sends the purchase back through processPurchases.
                        if (isEmpty(p.getToken())) {
                            logError("Missing token info, try to restore purchases...");
                            restorePurchases();
                        }
                    }
                }
            });
        } else {
            final String sku = purchase.getSku();
            runOnGameThread(new Runnable() { public void run() {
                activity.native_notify_purchase(sku);
            }});
        }
    }
    
    /**
     * Handles a whole inventory: permanent items are reported one by one, and all consumables go
     * to the store in a single batch consume.
     */
    void processPurchases(List<Purchase> purchases) {
        List<Purchase> consumables = new ArrayList<Purchase>();
        for (final Purchase purchase : purchases) {
            if (isConsumable(purchase)) {
                // Consumables need to be consumed by google first
                consumables.add(purchase);
            } else {
                // Notify the game directly
                final String sku = purchase.getSku();
                logDebug("native_notify_purchase " + sku);
                runOnGameThread(new Runnable() { public void run() {
                    activity.native_notify_purchase(sku);
                }});
            }
        }
        
        logDebug("Found " + consumables.size() + " consumables");
        if (!consumables.isEmpty()) {
            mHelper.consumeAsync(consumables, new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    // Bounded by both list sizes, so a shorter results list cannot cause an index
                    // error; each result pairs with the purchase at the same index.
                    for (int i=0; i < results.size() && i < purchases.size(); ++i) {
                        IabResult result = results.get(i);
                        if (result.isSuccess()) {
                            final String sku = purchases.get(i).getSku();
                            runOnGameThread(new Runnable() { public void run() {
                                activity.native_notify_purchase(sku);
                            }});
                        } else {
                            final Purchase p = purchases.get(i);
                            logError("Error consuming: " + p.getSku() + " with token " +
                                     p.getToken() + ": " + result);
                            if (isEmpty(p.getToken())) {
                                logError("Missing token info, try to restore purchases...");
                                restorePurchases();
                            }
                        }
                    }
                }
            });
        }
    }
	
	/**
	 * Returns null until a price query covering this id has finished and its game-thread update
	 * has run.
	 */
	public String getItemPrice(String id) {
		return skuPrices.get(id);
	}
	
	/**
	 * Restore pending purchases
	 * @return false if store not ready, otherwise true
	 */
	public boolean restorePurchases() {
		// Called from the setup listener as well as externally; before setup succeeds it only logs
		// and returns false.
		if (!storeIsReady) {
			logDebug("Can't restore purchase, store not ready");
			return false;
		}
		
		runOnUiThread(new Runnable() { public void run() {
				logDebug("restorePurchases");
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isSuccess()) {
                            processPurchases(inventory.getAllPurchases());
                        }
                    }
                });
            }});
        return true;
	}
	
	private static void logDebug(String message) {
		Log.d(TAG, message);
	}
	
    private static void logError(String message) {
        Log.e(TAG, message);
    }
	
	// Runs given runnable on the ui thread
	private void runOnUiThread(Runnable runner) {
		activity.runOnUiThread(runner);
	}
	
	// Runs given runnable on the game thread
	private void runOnGameThread(Runnable runner) {
		activity.runOnGameThread(runner);
	}
    
    /**
     * Consumability is decided by the SKU prefix alone; the developer payload is only logged.
     */
    boolean isConsumable(Purchase purchase) {
        final String payload = purchase.getDeveloperPayload();
        logDebug("developerPayload: " + payload);
        
        return purchase.getSku().startsWith("dtts_iap_candy_");
    }
    
    /**
     * Treats null and the empty string alike, as a missing token.
     */
    static boolean isEmpty(String str) {
        return str == null || str.equals("");
    }
}
