// Stand-in for the store's billing service (Play Store side); no network. It owns nothing and sells nothing:
// products come from catalogue.json, purchases only from hold().
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import com.dalsavel.android.DalsavelActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub {
    private static final String TAG = "BillingStore";
    private static final String CATALOGUE = "/com/android/vending/billing/catalogue.json";

    // Held purchases by token: {productId, purchaseJson, signature}
    private final Map<String, String[]> mHeld = new LinkedHashMap<String, String[]>();

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp is supported, and any other type, subs included, gives 3 (billing
        // unavailable), where the Play Store may support subscriptions too.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle out = new Bundle();
        ArrayList<String> wanted = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (wanted == null) {
            out.putInt("RESPONSE_CODE", 5); // developer error
            return out;
        }
        ArrayList<String> details = new ArrayList<String>();
        try {
            JSONArray catalogue = new JSONArray(readCatalogue());
            for (int i = 0; i < catalogue.length(); ++i) {
                JSONObject product = catalogue.getJSONObject(i);
                if (wanted.contains(product.optString("productId")) && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Can't read catalogue", e);
            out.putInt("RESPONSE_CODE", 6); // error
            return out;
        }
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle out = new Bundle();
        // No purchase can start because no BUY_INTENT is returned: a held SKU gives 7 (already
        // owned), and any other gives 1 (user cancelled).
        out.putInt("RESPONSE_CODE", isHeld(sku) ? 7 : 1);
        return out;
    }

    /**
     * continuationToken is ignored, and every held purchase comes in one page with no
     * INAPP_CONTINUATION_TOKEN.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String[] held : mHeld.values()) {
                skus.add(held[0]);
                data.add(held[1]);
                signatures.add(held[2]);
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mHeld.remove(purchaseToken) != null ? 0 : 8;
    }

    // Test-only: the store holds this purchase for the app.
    public void hold(String purchaseJson, String signature) {
        try {
            JSONObject o = new JSONObject(purchaseJson);
            String sku = o.getString("productId");
            String token = o.getString("purchaseToken");
            // The signature is stored and later returned as given, and nothing here signs or
            // checks it.
            mHeld.put(token, new String[] {sku, purchaseJson, signature});
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad purchase JSON: " + purchaseJson, e);
        }
    }

    private boolean isHeld(String sku) {
        for (String[] held : mHeld.values()) {
            if (held[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static String readCatalogue() throws IOException {
        InputStream in = BillingStore.class.getResourceAsStream(CATALOGUE);
        if (in == null) {
            throw new IOException("Missing " + CATALOGUE);
        }
        return new String(DalsavelActivity.bytesFrom(in), StandardCharsets.UTF_8);
    }
}
