/*
 * Parses one purchase's JSON into its product id, package name, purchase state and developer
 * payload, and keeps the item type that is passed in.
 */
package com.zallezo.clixa.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private String itemType;
    private String sku;
    private String packageName;
    private int purchaseState;
    private String payload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // Only malformed JSON throws here; a missing key falls back to the default of optString or
        // optInt rather than throwing.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        packageName = o.optString("packageName");
        purchaseState = o.optInt("purchaseState");
        payload = o.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPayload() {
        return payload;
    }
}
