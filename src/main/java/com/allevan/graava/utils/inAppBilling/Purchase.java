/*
 * Parses one purchase JSON string from the store into its product id, purchase time, state and
 * developer payload, and keeps the whole string for toString. The constructor is package-private,
 * and in this package IabHelper builds a Purchase only after the string's signature has verified.
 */
package com.allevan.graava.utils.inAppBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it, read from the store's purchase JSON.
 */
public class Purchase {

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }

    private String mOriginalJson;
    private String mSku;
    private long mPurchaseTime;
    private PurchaseState mPurchaseState;
    private String mDeveloperPayload;

    /**
     * Throws JSONException when productId, purchaseTime or purchaseState is missing or has the
     * wrong type. An absent developerPayload reads as an empty string.
     */
    Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseTime = o.getLong("purchaseTime");
        // The store's states: 0 purchased, 1 canceled, 2 refunded.
        mPurchaseState = PurchaseState.values()[o.getInt("purchaseState")];
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public PurchaseState getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
