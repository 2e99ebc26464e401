/*
 * Stand-in for the store's in-app billing service: the binder the store hands to an app that binds to
 * "com.android.vending.billing.InAppBillingService.BIND". The store can't be had here, and this stand-in takes no
 * payment: it answers UNPAID, always. It lists the products of its catalogue with their prices, owns no purchase
 * for anyone, and refuses every buy request with BILLING_UNAVAILABLE, so a purchase flow ends unpaid.
 * Under Robolectric it is reached by registering it for the bind intent (ShadowApplication's bindService setup).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final String TAG = "InAppBillingService";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    // The products the store offers: sku -> {type, title, price}.
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();

    public InAppBillingService() {
        catalogue.put("com.allevan.graava.purchases.watermark", new String[]{"subs", "Remove watermark", "$0.99"});
        catalogue.put("com.allevan.graava.purchases.hdvideo", new String[]{"subs", "HD video", "$1.99"});
        catalogue.put("com.allevan.graava.purchases.duration", new String[]{"subs", "Longer videos", "$1.99"});
        catalogue.put("com.allevan.graava.purchases.pack", new String[]{"subs", "Premium pack", "$3.99"});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean knownType = "inapp".equals(type) || "subs".equals(type);
        return apiVersion >= 3 && knownType ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            String[] product = catalogue.get(sku);
            if (product == null || !product[0].equals(type)) {
                continue;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", product[0]);
                json.put("title", product[1]);
                json.put("price", product[2]);
                details.add(json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "getSkuDetails", e);
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // No payment can be taken here: a known product is refused as unavailable billing.
        answer.putInt("RESPONSE_CODE", catalogue.containsKey(sku) ? RESULT_BILLING_UNAVAILABLE : RESULT_ITEM_UNAVAILABLE);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Nothing was ever paid for: the lists are empty.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }
}
