// Stand-in for Play Billing (com.android.billingclient.api): one product on sale.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    /**
     * Unlike the real class, holds no price.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    /** BillingClient.SkuType.INAPP or SUBS. */
    public String getType() {
        return type;
    }
}
