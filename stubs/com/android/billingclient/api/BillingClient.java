// Stand-in for Play Billing (com.android.billingclient.api): the store connection. It connects on
// the main thread's next turn, lists any product asked for, and never charges: a purchase flow
// ends as if the user backed out (USER_CANCELED, no purchases). Only addPurchaseForTest adds an
// owned product. Answers arrive on the main thread, as with the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Owned products: sku, sku type, order id. Filled only by test code. */
    private static final List<String[]> ownedForTest = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // Ignores the context, which the real client needs to reach Google Play.
        return new Builder();
    }

    /**
     * Test only: makes the store report sku as bought (PURCHASED) from now on. A one-argument call
     * records a one-time product (SkuType.INAPP).
     */
    public static void addPurchaseForTest(String sku) {
        addPurchaseForTest(sku, SkuType.INAPP);
    }

    /** Test only: as addPurchaseForTest(sku), for a product of the given SkuType. */
    public static synchronized void addPurchaseForTest(String sku, String skuType) {
        ownedForTest.add(new String[]{sku, skuType, "GPA.TEST-" + (ownedForTest.size() + 1)});
    }

    /** Test only: forgets every purchase added by addPurchaseForTest. */
    public static synchronized void clearPurchasesForTest() {
        ownedForTest.clear();
    }

    private static synchronized boolean isOwned(String sku) {
        for (String[] owned : ownedForTest) {
            if (owned[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup always ends OK on the main thread's next turn and the connection is never lost;
        // the real client can fail, for example with BILLING_UNAVAILABLE.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature " + feature);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        // Only addPurchaseForTest entries count, with counter-built order ids such as GPA.TEST-1;
        // the real client asks the Play Store.
        synchronized (BillingClient.class) {
            for (String[] owned : ownedForTest) {
                if (owned[1].equals(skuType)) {
                    purchases.add(new Purchase(owned[0], owned[2], Purchase.PurchaseState.PURCHASED));
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(disconnected(), null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                // Every sku asked for is listed, without price or title; the real client lists
                // only products set up for the app.
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(sku, params.getSkuType()));
                }
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        // No purchase screen appears: the flow ends at once as cancelled or already owned, where
        // the real client lets the user pay.
        final BillingResult outcome = isOwned(params.getSkuDetails().getSku())
                ? new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, null);
            }
        });
        return outcome.getResponseCode() == BillingResponseCode.USER_CANCELED
                ? new BillingResult(BillingResponseCode.OK, "") : outcome;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }
}
