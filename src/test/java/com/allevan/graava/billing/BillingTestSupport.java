package com.allevan.graava.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test plumbing for billing: puts a store binder behind the bind intent, resets IabKeyStore, waits for callbacks. */
final class BillingTestSupport {

    static final KeyPair TEST_KEYS = makeKeys();

    /** The test key's public half, in the form IabHelper takes (never the app's key, which is a placeholder). */
    static String testPublicKey() {
        return Base64.encodeToString(TEST_KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Answers the store's bind intent with the given billing binder, as an installed store would. */
    static void installStore(IBinder store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
    }

    /** A fresh IabKeyStore, as after a restart of the app (the stored purchases stay in the preferences). */
    static void restartIabKeyStore() throws Exception {
        Field instance = IabKeyStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Test code only: a store that holds one paid subscription of sku, signed with TEST_KEYS. */
    static class PaidStore extends InAppBillingService {
        private final String sku;
        private final long purchaseTime;

        PaidStore(String sku, long purchaseTime) {
            this.sku = sku;
            this.purchaseTime = purchaseTime;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if ("subs".equals(type)) {
                try {
                    String json = new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime)
                            .put("purchaseState", 0).put("developerPayload", "").toString();
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(TEST_KEYS.getPrivate());
                    signer.update(json.getBytes("UTF-8"));
                    answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(json);
                    answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return answer;
        }
    }

    private static KeyPair makeKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
