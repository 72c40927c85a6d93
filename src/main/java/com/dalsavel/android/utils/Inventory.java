/*
 * Keeps store query results in two maps keyed by product id. Package code fills them through
 * addSkuDetails and addPurchase, and callers read them as new list copies, so changing a returned
 * list leaves the inventory unchanged.
 */
package com.dalsavel.android.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Product details and owned purchases gathered by a store query.
public class Inventory {
    /**
     * Insertion-ordered, so the lists follow the order entries were added; a second entry with the
     * same product id replaces the value but keeps the first one's place.
     */
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    public List<SkuDetails> getAllSkus() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
