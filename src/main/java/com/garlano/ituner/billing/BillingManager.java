/*
 * Keeps one process-wide billing helper for a single in-app product, whose public key and SKU come
 * from the application's manifest metadata. init must run first: it reads the key and SKU, then
 * creates and starts the helper only when the key is non-empty. Until that happens, purchaseInapp
 * and handleBillingActivityResult do nothing. The purchase flow reports back through the host
 * activity's result, which must be passed to handleBillingActivityResult. A successful purchase,
 * or an already-owned item confirmed by an inventory query, sets a stored preference flag and
 * sends the IN_APP_SUCCESSFUL local broadcast.
 */
package com.garlano.ituner.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.vending.IabHelper;
import com.garlano.ituner.utils.vending.IabHelper.OnIabPurchaseFinishedListener;
import com.garlano.ituner.utils.vending.IabHelper.OnIabSetupFinishedListener;
import com.garlano.ituner.utils.vending.IabResult;
import com.garlano.ituner.utils.vending.Inventory;
import com.garlano.ituner.utils.vending.Purchase;
import com.garlano.itunerlib.R;

public class BillingManager {
    // Request code used to launch in-app purchase flow.
    public static final int IN_APP_PURCHASE_REQUEST = 10001;
    /**
     * Action of the local broadcast sent after a purchase succeeds or an owned item is confirmed;
     * receivers register for this exact string.
     */
    public static final String IN_APP_SUCCESSFUL = "com.garlano.ituner.inappsuccess";
    private static final String TAG = BillingManager.class.getSimpleName();
    /**
     * Created on the first getInstance call, with no locking.
     */
    private static BillingManager sInstance;
    // Billing stuff
    private IabHelper mBillingHelper;
    private String mInappPrice = "";

    /**
     * Stored by init and used as the launching activity for the purchase flow; purchaseInapp does
     * nothing while it is null.
     */
    private Activity mActivity;
    /**
     * Both stay empty until init reads them. Either one empty makes shouldUseInApp false, and an
     * empty key also stops the helper from being created.
     */
    private String mBase64PublicKey = "";
    private String mInAppSku = "";
    private static boolean SHOULD_CONSUME = false;
    // Callback for when a purchase is finished
    private OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mBillingHelper != null) {
                if (result.isFailure()) {
                    Log.e(TAG, "Error purchasing: " + result);
                    // For an item the user already owns, an inventory query is started; an owned
                    // item counts as bought.
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        if (mBillingHelper != null) {
                            try {
                                // The query runs asynchronously. If it succeeds and lists the
                                // configured SKU, this same listener is called again with the
                                // successful query result and a null purchase, so it takes the
                                // success branch below; that branch must therefore not read the
                                // purchase object.
                                mBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        Log.e(TAG, "onQueryInventoryFinished(result, inv);");
                                        if (result.isSuccess() && inv.hasPurchase(mInAppSku)) {
                                            mOnIabPurchaseFinishedListener.onIabPurchaseFinished(result, null);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "error when checking if already own feature", e);
                            }
                        }
                    }
                } else if (result.isSuccess()) {
                    // The preference is the lasting record of the purchase, and the broadcast
                    // tells any component listening right now.
                    Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
                    Intent intent = new Intent(IN_APP_SUCCESSFUL);
                    MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
                }
            }
        }
    };
    /**
     * A failed setup is only logged; mBillingHelper stays assigned either way.
     */
    private OnIabSetupFinishedListener mOnIabSetupFinishedListener = new OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            if (result.isFailure()) {
                Log.e("BillingHelper", "Error on IAB Set up " + result.getMessage());
            }
        }
    };

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        if (sInstance == null) {
            sInstance = new BillingManager();
        }
        return sInstance;
    }

    /**
     * When the key is empty no helper is built and mBillingHelper keeps its earlier value, null on
     * the first run. Exceptions from construction or startSetup are printed and swallowed.
     */
    private void setupBillingHelper(Context context) {
        try {
            if (mBase64PublicKey != null && !mBase64PublicKey.isEmpty()) {
                mBillingHelper = new IabHelper(context, mBase64PublicKey);
                mBillingHelper.startSetup(mOnIabSetupFinishedListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposes the helper but keeps the reference; any exception during dispose is ignored.
     */
    public void destroy() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper.dispose();
            } catch (Exception e) {
            }
        }
    }

    public String getAppPublicKey() {
        return mBase64PublicKey;
    }

    public String getInappPrice() {
        return mInappPrice;
    }

    /**
     * Passes every result unfiltered to the helper, which uses it to finish a pending purchase
     * flow.
     */
    public void handleBillingActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "handleBillingActivityResult(" + requestCode + ", " + resultCode + ", data);");
        if (mBillingHelper != null) {
            mBillingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Missing manifest entries default to empty strings. A missing metadata bundle throws Error
     * rather than an Exception, so catch blocks written for Exception do not stop it.
     */
    public void init(Activity activity) {
        mActivity = activity;

        MyApplication app = MyApplication.getInstance();
        Bundle metadata = app.getMetadataBundle();
        if (metadata != null) {
            mBase64PublicKey = metadata.getString(app.getString(R.string.manifest_key_app_def_billing_public_key), "");
            mInAppSku = metadata.getString(app.getString(R.string.manifest_key_app_def_billing_sku), "");
        } else {
            throw new Error("could not access metadata");
        }

        setupBillingHelper(activity);
    }

    /**
     * The SKU is passed both as the product id and as the extra payload string. Nothing happens if
     * init has not run or no helper was created, and exceptions are only logged.
     */
    public void purchaseInapp() {
        try {
            if (mBillingHelper != null && mActivity != null) {
                mBillingHelper.launchPurchaseFlow(mActivity, mInAppSku, IN_APP_PURCHASE_REQUEST, mOnIabPurchaseFinishedListener, mInAppSku);
            }
        } catch (Exception e) {
            Log.e(TAG, "error when buying inapp", e);
        }
    }

    /**
     * True once init found both the billing key and the SKU in the manifest.
     */
    public boolean shouldUseInApp() {
        if (TextUtils.isEmpty(mInAppSku) || TextUtils.isEmpty(mBase64PublicKey)) {
            return false;
        } else {
            return true;
        }
    }

}
