/*
 * In-memory store of purchases and SKU details, each kept in a map keyed by SKU or product id, so
 * adding an entry with an existing key replaces the earlier one.
 */
package com.zallezo.clixa.acts.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

  private Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();

  private Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

  /**
   * Scans only the recorded purchases, not the SKU details, and returns the SKUs whose item type
   * equals the argument, in map iteration order.
   */
  public List<String> getSkusByType(String itemType) {
    List<String> result = new ArrayList<String>();
    for (Purchase purchase : purchaseMap.values()) {
      if (purchase.getItemType().equals(itemType)) 
        result.add(purchase.getSku());
    }
    return result;
  }

  public void addPurchase(Purchase p) {
    purchaseMap.put(p.getSku(), p);
  }

  public void addSkuDetails(SkuDetails detail) {
    skuDetailsMap.put(detail.getProductId(), detail);
  }

  /**
   * Returns null when no purchase was added for that SKU.
   */
  public Purchase getPurchase(String sku) {
    return purchaseMap.get(sku);
  }
}
