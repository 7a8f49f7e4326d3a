/*
 * Parses a purchase's JSON once into its SKU and order id.
 */
package com.garlano.ituner.utils.vending;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: its JSON data, whose signature IabHelper checked.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // getString throws when productId is missing, so every Purchase has a SKU; a missing
        // orderId becomes "".
        mSku = json.getString("productId");
        mOrderId = json.optString("orderId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase " + mOrderId + " of " + mSku;
    }
}
