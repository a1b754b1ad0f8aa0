// Stand-in for Google Play Billing Library 3 (not served by any registry here): only the members this app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The store's details of one sku, read from its JSON. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) {
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }
}
