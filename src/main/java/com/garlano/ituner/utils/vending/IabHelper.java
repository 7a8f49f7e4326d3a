/*
 * Runs in-app billing in three flows. startSetup checks support and keeps the service only when
 * billing works; purchases and inventory queries then depend on that field, and dispose clears it.
 * launchPurchaseFlow stores a request code and listener, the activity forwards its result to
 * handleActivityResult, which delivers it once. queryInventoryAsync lists owned items on a worker
 * thread and posts the result to the main thread. Both the purchase result and the inventory pass
 * every purchase through verifiedPurchase, so unsigned data never becomes a Purchase.
 */
package com.garlano.ituner.utils.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API 3): setup, the purchase flow (its answer comes
 * back through handleActivityResult) and the inventory query. A purchase counts only when its data
 * verifies against the app's base64 RSA public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * The negative codes are produced by this helper and travel to listeners through IabResult
     * just like store codes.
     */
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so inventory results reach listeners on the UI thread whatever
     * thread asked.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setup succeeds and again after dispose; purchase launches and inventory queries
     * check it first.
     */
    private IInAppBillingService mService;
    /**
     * The request code of the one pending purchase; a second launch overwrites it and the
     * listener, so only the latest purchase gets an answer.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so the helper does not hold on to an activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        IInAppBillingService service = IInAppBillingService.bind(mContext);
        // Version 3 is requested for managed "inapp" items; the listener is called on the calling
        // thread before startSetup returns.
        int response = service.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            mService = service;
        }
        listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Setup successful." : "Billing v3 is not available."));
    }

    public void dispose() {
        // With the listener cleared, a result arriving later is ignored by handleActivityResult,
        // and later launches report IABHELPER_NOT_SET_UP.
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Stored before the screen opens so handleActivityResult can match the answer to this
        // request.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            // The purchase screen's answer comes back to the activity's onActivityResult with this
            // request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a stray result cannot reach the listener a second time after the failure
            // has been reported.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /** The purchase screen's answer; results of other requests are left alone. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read and cleared before notifying, so the listener fires once and may start another
        // purchase without its new listener being wiped.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null) {
            return;
        }
        mPurchaseListener = null;
        // Missing data is a bad response; a missing RESPONSE_CODE extra defaults to success.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A back press gives RESULT_CANCELED and so -1005 whatever the code says; RESULT_OK
            // with code 7 reports 7.
            listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : response,
                    "Purchase not completed."), null);
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // The purchase is handed out only after its signature checks out; otherwise the listener
        // gets a verification failure and no purchase.
        Purchase purchase = verifiedPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The service is captured on the calling thread so the worker keeps using it even if
        // dispose runs meanwhile; null yields IABHELPER_NOT_SET_UP with an empty inventory.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response = IABHELPER_NOT_SET_UP;
                if (service != null) {
                    Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // A missing data list gives an empty inventory; data and signature lists are
                    // paired by index.
                    for (int i = 0; data != null && i < data.size(); i++) {
                        // Purchases that fail verification are skipped, so those SKUs look
                        // unowned.
                        Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                        if (purchase != null) {
                            inventory.addPurchase(purchase);
                        }
                    }
                }
                final IabResult result = new IabResult(response, "Inventory query finished.");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /** The purchase when its data is signed with the app's key (SHA1withRSA), otherwise null. */
    private Purchase verifiedPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded from its base64 X.509 form on every check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                // The Purchase constructor parses the JSON inside this try, so signed data without
                // a productId also ends as null.
                return new Purchase(purchaseData);
            }
        } catch (Exception e) {
            // Bad base64, null data or signature, or a parse error all land here and yield null.
            Log.e(TAG, "purchase not verified", e);
        }
        return null;
    }
}
