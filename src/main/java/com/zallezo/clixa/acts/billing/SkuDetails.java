/*
 * Holds the raw JSON of one SKU's details and the productId parsed from it, which Inventory uses
 * as its map key.
 */
package com.zallezo.clixa.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private String json;
    private String productId;

    /**
     * Malformed JSON throws JSONException; a missing productId does not throw, because optString
     * is used.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
