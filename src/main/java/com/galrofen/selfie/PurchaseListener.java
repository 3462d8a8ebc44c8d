/*
 * Callbacks PurchaseManager raises for connection changes, purchase results and finished purchase
 * queries.
 */
package com.galrofen.selfie;

public interface PurchaseListener {
    public void onPurchaseSuccess();
    public void onPurchaseCancel();

    public void onPurchaseUpdate();

    public void onPurchaseListReady();

    public void onConnectedSuccessfully();

    public void onDisconnected();
}
