/*
 * Builds a PurchaseManager, registers a listener and then initializes it. The choice dialog opens
 * only in the connected callback, and the row picked decides the product id passed to showFlow. A
 * successful purchase sets the premium flag on the shared Global in memory only; nothing here
 * saves it.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * The premium order: lets the user choose the monthly subscription or the lifetime purchase, then
 * runs PurchaseManager's flow for it.
 */
public class OrderManager {
    static final String[] CHOICES = {"Monthly subscription", "Lifetime"};

    public void startOrder(Context context, Activity activity) {
        PurchaseManager purchaseManager = new PurchaseManager();
        purchaseManager.addPurchaseListener(new PurchaseListener() {
            @Override
            public void onConnectedSuccessfully() {
                new AlertDialog.Builder(activity)
                        .setTitle("Go premium")
                        .setItems(CHOICES, (dialog, which) -> purchaseManager.showFlow(activity, which == 0 ? "monthly" : "lifetime"))
                        .setNegativeButton("Not now", null)
                        .show();
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onPurchaseCancel() {
                Toast.makeText(context, "Purchase cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPurchaseSuccess() {
                // Sets the flag on the shared instance, so showAd stops showing ads and the sync
                // screen treats the user as premium from now on.
                Global.getInstance(context).premium_subscription = true;
                Toast.makeText(context, "Thank you, premium is unlocked!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPurchaseUpdate() {
            }

            @Override
            public void onPurchaseListReady() {
            }
        });
        purchaseManager.initialize(context);
    }
}
