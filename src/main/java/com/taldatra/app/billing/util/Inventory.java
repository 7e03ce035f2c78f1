/*
 * Collects purchases keyed by sku in insertion order. A second purchase of the same sku overwrites
 * the first but keeps its position, and getAllPurchases returns a new list each call.
 */
package com.taldatra.app.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases an account holds, by sku, as an inventory query found them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    @Override
    public String toString() {
        return "Inventory: " + mPurchaseMap.keySet();
    }
}
