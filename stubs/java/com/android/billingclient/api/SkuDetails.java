// Stand-in for the Play Billing client (see BillingClient): a listed product, titled by its id.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getTitle() { return "ASK " + sku; }
    public String getPrice() { return "USD " + (Integer.parseInt(sku.replaceAll("\\D", "")) % 100000) + ".99"; }
}
