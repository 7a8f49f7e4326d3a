/*
 * Maps SKUs to the verified purchases found by an inventory query, so callers can ask whether an
 * item is owned.
 */
package com.garlano.ituner.utils.vending;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU, as the store listed them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // Package-private so only the billing code fills it; a second purchase of the same SKU
        // replaces the first.
        mPurchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }
}
