// Stand-in for Play Billing (com.android.billingclient.api): one owned product.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final int purchaseState;

    /**
     * Built from three fields; real purchases are parsed from store JSON and also carry a purchase
     * token and acknowledgement state.
     */
    Purchase(String sku, String orderId, int purchaseState) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    /** One of Purchase.PurchaseState. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    /** Answer of BillingClient.queryPurchases: a result and, when OK, a modifiable list. */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
