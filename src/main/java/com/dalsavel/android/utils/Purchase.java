/*
 * Parses one purchase's JSON at construction into immutable product id, token and payload fields,
 * and keeps the raw text for toString; malformed JSON throws JSONException.
 */
package com.dalsavel.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

// An in-app purchase as returned by the store: its JSON and the store's signature over it.
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing productId gives the empty string, which then becomes the key under which
        // Inventory stores this purchase.
        mSku = o.optString("productId");
        // Uses purchaseToken and falls back to token when it is absent; with neither key the token
        // is empty.
        mToken = o.optString("purchaseToken", o.optString("token"));
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
