/*
 * Stand-in for the Google Play Store app's in-app billing service (com.android.vending.billing,
 * IInAppBillingService, billing API 3), which IabHelper talks to. The store is not here, so it
 * answers unpaid: it owns no item for anyone, and a purchase ends cancelled without a payment.
 * Only a test's own call to putOnSaleForTest makes it offer an item: its buy intent then opens the
 * store's purchase screen, whose answer the test itself delivers as the activity result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class IInAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> sOnSaleForTest = new HashSet<>();

    private final Context mContext;

    private IInAppBillingService(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The connection to the store's billing service. */
    public static IInAppBillingService bind(Context context) {
        // The connection is ready at once, while the real store service is reached through an
        // asynchronous service binding.
        return new IInAppBillingService(context);
    }

    /** Test only: the store offers this item, so a purchase of it reaches the purchase screen. */
    public static void putOnSaleForTest(String sku) {
        sOnSaleForTest.add(sku);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API 3 with "inapp" answers OK here, while the store at API 3 can also report
        // subscriptions ("subs") as supported.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!sOnSaleForTest.contains(sku)) {
            // A missing item answers user-cancelled at once, with no screen shown; the store gives
            // that code only after the user backs out of its purchase screen.
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }
}
