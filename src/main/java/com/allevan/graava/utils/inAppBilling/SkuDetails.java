package com.allevan.graava.utils.inAppBilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the JSON of the store's details list.
 */
public class SkuDetails {

    private String mSku;
    private String mPrice;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
