/*
 * Parses a product's JSON at construction into immutable price fields and keeps the raw text for
 * toString. Malformed JSON throws JSONException, while missing keys give empty strings or zero.
 */
package com.dalsavel.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

// Product details (price, currency) as returned by the store.
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // Price in millionths of the currency unit, so 990000 is 0.99; a missing or non-numeric
        // value gives 0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
