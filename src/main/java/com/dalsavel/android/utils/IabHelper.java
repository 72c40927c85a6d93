/*
 * Talks to the store's in-app billing service (API version 3): it binds to the service, checks
 * that one-time products are supported, lists owned purchases and product details, starts
 * purchases and consumes them. startSetup must connect first, because every other call reads
 * mService; without it they report billing unavailable. Inventory queries and consumes run on an
 * AsyncTask and report from onPostExecute, while launchPurchaseFlow calls the service on the
 * caller's thread. A purchase completes only once the activity forwards its result to
 * handleActivityResult, which matches it by the stored request code. Purchases read from the store
 * are signature-checked against the RSA key.
 */
package com.dalsavel.android.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// In-app billing (API v3) against the store's billing service.
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Passed on every service call; setup fails unless the service reports support for this
     * version.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Store response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * IabResult.isSuccess and isAlreadyOwned compare against 0 and 7 directly, so these two values
     * must stay in step with that class.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // IabHelper's own codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative, so none of them equals any store code defined above; they are reported through the
     * same IabResult.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;

    // Bundle / Intent keys
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * The owned-items reply may be paged; queryPurchases keeps calling while the reply carries a
     * non-empty token.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * The intent is pinned to the store package, so bindService resolves only that package's
     * service for this action.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Holds the application context when there is one, so an Activity passed in is not kept
     * referenced; it is used for binding and for the package name sent on each call.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the async methods copy it
     * once before their background work starts.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // Purchase flow in progress
    private int mRequestCode;
    /**
     * Holds only one pending purchase: a second launchPurchaseFlow before the result arrives
     * replaces both the request code and the listener.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Stores the key string as given; it is decoded only inside verifyPurchase, each time a
     * purchase is checked.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener hears once from this call: right away if the bind fails, otherwise from
     * onServiceConnected after the support check.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface returns null for a null binder, which is reported as billing
                // unavailable.
                if (mService == null) {
                    finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable"));
                    return;
                }
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
                            ITEM_TYPE_INAPP);
                    // A non-OK support answer is passed through unchanged as the result code, so
                    // callers see the store's own reason.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(listener, new IabResult(response, "Billing v3 not supported"));
                    } else {
                        finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException during setup", e);
                    finishSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException during setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // After a disconnect, later calls see a null service and report billing
                // unavailable instead of calling a dead binder.
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when no service matches, and some devices throw
            // SecurityException; both end as billing unavailable.
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to bind billing service", e);
            bound = false;
        }
        if (!bound) {
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only, with no product details and no extra skus.
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Copied on the calling thread so the background task uses one reference, even if a
        // disconnect clears mService meanwhile.
        final IInAppBillingService service = mService;
        new AsyncTask<Void, Void, IabResult>() {
            // Filled during the background work and handed to the listener only on success; on
            // failure the listener gets null.
            private final Inventory mInventory = new Inventory();

            @Override
            protected IabResult doInBackground(Void... params) {
                if (service == null) {
                    return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
                }
                try {
                    int response = queryPurchases(service, mInventory);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory (querying owned items)");
                    }
                    // Details come after purchases because querySkuDetails also asks about every
                    // owned sku it finds in the inventory.
                    if (querySkuDetails) {
                        response = querySkuDetails(service, mInventory, moreSkus);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            return new IabResult(response, "Error refreshing inventory (querying prices of items)");
                        }
                    }
                    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException while refreshing inventory", e);
                    return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                } catch (JSONException e) {
                    Log.e(TAG, "Bad JSON while refreshing inventory", e);
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                }
            }

            @Override
            protected void onPostExecute(IabResult result) {
                logDebug("Query inventory finished: " + result);
                if (listener != null) {
                    // onPostExecute runs on the main thread, so the listener can touch UI.
                    listener.onQueryInventoryFinished(result, result.isSuccess() ? mInventory : null);
                }
            }
        }.execute();
    }

    // Adds the owned, verified purchases to inv; returns the store's response code.
    private int queryPurchases(IInAppBillingService service, Inventory inv)
            throws RemoteException, JSONException {
        String continueToken = null;
        // Pages until the token is empty. Example: the first reply carries token "t" and three
        // purchases; the second call sends "t", gets two more and no token, so five verified
        // purchases are added and OK is returned.
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            // A null bundle reads as OK here, then fails the list check below as
            // IABHELPER_BAD_RESPONSE.
            int response = getResponseCode(ownedItems == null ? null : ownedItems.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "getPurchases() failed: " + response);
                return response;
            }
            ArrayList<String> dataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are matched by index, so unequal sizes make the whole reply unusable.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                Log.e(TAG, "getPurchases() response is missing its lists");
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); ++i) {
                String data = dataList.get(i);
                String signature = signatureList.get(i);
                // A purchase with a bad signature is logged and skipped; the query as a whole
                // still reports OK.
                if (verifyPurchase(mSignatureBase64, data, signature)) {
                    inv.addPurchase(new Purchase(data, signature));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + data);
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    // Adds details of owned skus plus moreSkus to inv; returns the store's response code.
    private int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        // Owned skus come first, then moreSkus in their order, each only once. Example: owned [a],
        // moreSkus [a, b] gives [a, b].
        for (Purchase p : inv.getAllPurchases()) {
            if (!skuList.contains(p.getSku())) {
                skuList.add(p.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // No service call is made for an empty list, and the inventory simply gets no details.
        if (skuList.isEmpty()) {
            logDebug("No skus to query details for.");
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, querySkus);
        int response = getResponseCode(skuDetails == null ? null : skuDetails.get(RESPONSE_CODE));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            Log.e(TAG, "getSkuDetails() failed: " + response);
            return response;
        }
        ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (details == null) {
            Log.e(TAG, "getSkuDetails() response is missing its details list");
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : details) {
            // A malformed entry throws JSONException, which aborts the whole query as
            // IABHELPER_BAD_RESPONSE in the caller.
            SkuDetails d = new SkuDetails(json);
            logDebug("Got sku details: " + d);
            inv.addSkuDetails(d);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Unlike the inventory and consume calls, every service call here, including the
        // owned-items lookup, runs on the caller's thread.
        IInAppBillingService service = mService;
        if (service == null) {
            finishPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service not connected"), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle == null ? null : buyIntentBundle.get(RESPONSE_CODE));
            // When the store says the item is already owned, the helper reads the owned items and
            // reports the first verified purchase of this sku, so the caller can consume or grant
            // it without a new purchase.
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                Inventory owned = new Inventory();
                int ownedResponse = queryPurchases(service, owned);
                if (ownedResponse != BILLING_RESPONSE_RESULT_OK) {
                    finishPurchase(listener, new IabResult(ownedResponse,
                            "Item already owned, but owned items could not be read"), null);
                    return;
                }
                for (Purchase p : owned.getAllPurchases()) {
                    if (sku.equals(p.getSku())) {
                        finishPurchase(listener, new IabResult(response, "Item already owned"), p);
                        return;
                    }
                }
                // The store says owned, but no purchase of this sku passed the signature check, so
                // no purchase is returned.
                finishPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Item already owned, but no verified purchase of " + sku), null);
                return;
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "Unable to buy item, error response: " + response);
                finishPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in response"), null);
                return;
            }
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Both are stored before the intent starts, so handleActivityResult can match the
            // result that comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
            // Cleared so a stray activity result cannot be routed to a purchase that never
            // started.
            mPurchaseListener = null;
            finishPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku, e);
            finishPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        } catch (JSONException e) {
            Log.e(TAG, "Bad JSON while launching purchase flow for sku " + sku, e);
            finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
        }
    }

    /**
     * Returns false for results that belong to someone else, so the activity can handle them
     * itself. The listener is cleared before any callback, so each purchase is reported at most
     * once.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            Log.e(TAG, "Null data in IAB activity result.");
            finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A cancel with data is reported as IABHELPER_USER_CANCELLED, whatever response code the
        // data holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            finishPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
            return true;
        }

        Bundle extras = data.getExtras();
        // A missing code counts as OK, following getResponseCode.
        int response = getResponseCode(extras == null ? null : extras.get(RESPONSE_CODE));
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // An already-owned answer is accepted whatever the activity result code; otherwise both
        // the result code and the response must signal success.
        if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                || (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)) {
            if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                Log.e(TAG, "Purchase signature verification FAILED: " + purchaseData);
                finishPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(purchaseData, signature);
                String message = response == BILLING_RESPONSE_RESULT_OK ? "Success" : "Item already owned";
                finishPurchase(listener, new IabResult(response, message), purchase);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
                finishPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
            }
            return true;
        }

        Log.e(TAG, "Purchase failed. Result code: " + resultCode + ", response: " + response);
        // The store's code is passed on when it is not OK; a zero code with an unexpected result
        // code, for example RESULT_FIRST_USER, becomes IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        int failure = response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        finishPurchase(listener, new IabResult(failure, "Purchase failed"), null);
        return true;
    }

    private void finishPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * Wraps the single purchase in a list of one, so onPostExecute can read index 0 for the single
     * listener.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        // Copied, so changes the caller makes to its list do not reach the background loop.
        consumeAsyncInternal(new ArrayList<Purchase>(purchases), null, listener);
    }

    /**
     * Purchases are consumed one after another in a single background task; results line up with
     * purchases by index, and exactly one of the two listeners is set.
     */
    private void consumeAsyncInternal(final List<Purchase> purchases,
                                      final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener) {
        final IInAppBillingService service = mService;
        new AsyncTask<Void, Void, List<IabResult>>() {
            @Override
            protected List<IabResult> doInBackground(Void... params) {
                List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase p : purchases) {
                    results.add(consume(service, p));
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<IabResult> results) {
                if (singleListener != null) {
                    singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                }
                if (multiListener != null) {
                    multiListener.onConsumeMultiFinished(purchases, results);
                }
            }
        }.execute();
    }

    private IabResult consume(IInAppBillingService service, Purchase p) {
        String token = p.getToken();
        // Checked before the service, so a purchase without a token reports
        // IABHELPER_MISSING_TOKEN even when billing is disconnected.
        if (token == null || token.length() == 0) {
            Log.e(TAG, "Can't consume " + p.getSku() + ". No token.");
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + p.getSku());
        }
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
        }
        try {
            logDebug("Consuming sku: " + p.getSku() + ", token: " + token);
            // Any non-OK answer is passed on unchanged in the result.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Successful consume of sku " + p.getSku());
            }
            Log.e(TAG, "Error consuming sku " + p.getSku() + ": " + response);
            return new IabResult(response, "Error consuming sku " + p.getSku());
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while consuming " + p.getSku(), e);
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + p.getSku());
        }
    }

    // RESPONSE_CODE may come as Integer or Long; absent means OK.
    private static int getResponseCode(Object o) {
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        // Any other type, such as a String, is treated as a bad response rather than guessed at.
        Log.e(TAG, "Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    // True only if signature is a valid SHA1withRSA signature of signedData under the public key.
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Missing or empty key, data or signature fails at once, before any crypto work.
        if (base64PublicKey == null || base64PublicKey.length() == 0
                || signedData == null || signedData.length() == 0
                || signature == null || signature.length() == 0) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key is decoded as an X.509 encoded RSA public key on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // Any exception, including bad Base64 or a malformed key, is logged and counted as a
            // failed check instead of being thrown.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Only debug messages depend on the flag; error and warning logs are always written.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
