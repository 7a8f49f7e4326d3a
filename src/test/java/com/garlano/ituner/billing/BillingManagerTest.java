/*
 * Checks that an in-app purchase unlocks the paid version only when the store's answer is signed
 * with the key the app is configured with. appKeys makes a fresh RSA key pair and writes its
 * public half, Base64 encoded, into the app's metadata under the billing key name. storeAnswer
 * builds the result intent a purchase screen returns, carrying the purchase JSON and its
 * SHA1withRSA signature. Each test puts the product on sale, starts a purchase, passes the answer
 * to handleBillingActivityResult, and then reads the free flag.
 */
package com.garlano.ituner.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.garlano.ituner.version.VersionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private static final String SKU = "ituner_remove_ads";

    private Activity startBilling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.getInstance().init(activity);
        return activity;
    }

    /** The store's purchase screen answer, signed with the given key. */
    private static Intent storeAnswer(KeyPair keys, String payload) throws Exception {
        // The signature covers these exact UTF-8 bytes, so the string put in the intent is the one
        // that was signed.
        String data = "{\"orderId\":\"1\",\"productId\":\"" + SKU + "\",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // RESPONSE_CODE 0 reports success, so only the signature decides the outcome.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private static KeyPair appKeys(Activity activity) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Each test calls this before startBilling, so the key is in the metadata when billing
        // starts.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData
                .putString("app_def_billing_public_key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        return keys;
    }

    @Test
    public void paidAnswerSignedWithTheAppKeyUnlocks() throws Exception {
        // The activity is only built, not set up; it is needed just for its package manager.
        KeyPair keys = appKeys(Robolectric.buildActivity(Activity.class).get());
        startBilling();
        IInAppBillingService.putOnSaleForTest(SKU);
        BillingManager.getInstance().purchaseInapp();
        BillingManager.getInstance().handleBillingActivityResult(BillingManager.IN_APP_PURCHASE_REQUEST, Activity.RESULT_OK, storeAnswer(keys, SKU));
        assertFalse(VersionManager.getInstance().isFree());
    }

    @Test
    public void paidAnswerWithAnotherKeysSignatureKeepsTheAppFree() throws Exception {
        appKeys(Robolectric.buildActivity(Activity.class).get());
        startBilling();
        IInAppBillingService.putOnSaleForTest(SKU);
        BillingManager.getInstance().purchaseInapp();
        // A second, unrelated key pair signs the answer, so it cannot verify against the app's
        // public key, and the app must stay free.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingManager.getInstance().handleBillingActivityResult(BillingManager.IN_APP_PURCHASE_REQUEST, Activity.RESULT_OK, storeAnswer(other, SKU));
        assertTrue(VersionManager.getInstance().isFree());
    }
}
