/*
 * Wraps the Play Billing client to buy and check premium access through either a lifetime in-app
 * item or a monthly subscription. initialize builds the client and starts connecting.
 * addPurchaseListener must be called first, because every callback invokes the listener without a
 * null check. queryPurchases reads owned items synchronously, sets purchased when either known
 * item is in the purchased state, and then signals onPurchaseListReady. showFlow looks up item
 * details asynchronously and opens the purchase sheet, whose outcome arrives in
 * onPurchasesUpdated.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
    private BillingClient mBillingClient;
    /**
     * Set to true when an owned known item is found; nothing in this class sets it back to false.
     */
    boolean purchased = false;
    String logTag = "PurchaseFlow";
    PurchaseListener listener;
    /**
     * True after a successful setup and false after a disconnect. A failed setup leaves it
     * unchanged.
     */
    boolean connected;

    PurchaseManager() {

    }

    /**
     * Receives the result of each purchase sheet. Each purchased known item calls
     * onPurchaseSuccess before purchased is set, and a user cancel calls onPurchaseCancel. Every
     * other response code is ignored.
     */
    private void onPurchasesUpdated(BillingResult billingResult,
                                    List<Purchase> purchases) {
        // Handle items that are purchased and save their purchase status
        if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            for (Purchase purchase : purchases) {
                showMessage(purchase.getSku());
                if ((purchase.getSku().equals("premium_subscription") | purchase.getSku().equals("monthly_basic"))
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    //call the premium features
                    listener.onPurchaseSuccess();
                    purchased = true;

                }
            }
        } else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onPurchaseCancel();
            // Handle an error caused by a user cancelling the purchase flow.
        }
    }

    /**
     * Queries owned in-app items and, when the device supports subscriptions, owned subscriptions
     * too, merging the subscription list into the in-app result. onQueryPurchasesFinished runs
     * whatever the response codes were. All of this runs on the caller's thread.
     */
    private void loadPurchases() {
        showMessage("I am in query purchases");
        long startMs = System.currentTimeMillis();
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Log.i(logTag, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startMs) + "ms");
        // If there are subscriptions supported, we add subscription rows as well
        if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK) {
            Purchase.PurchasesResult subscriptionResult
                    = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            Log.i(logTag, "Querying purchases and subscriptions elapsed time: "
                    + (System.currentTimeMillis() - startMs) + "ms");

            subscriptionResult.getPurchasesList();
            if (subscriptionResult.getResponseCode()
                    == BillingClient.BillingResponseCode.OK) {
                if (subscriptionResult.getPurchasesList() != null) {
                    // Merging needs both lists. If the in-app list is null, the subscriptions are
                    // left out of the result.
                    if (purchasesResult.getPurchasesList() != null)
                        purchasesResult.getPurchasesList().addAll(
                                subscriptionResult.getPurchasesList());
                }
            } else {
                Log.e(logTag, "Got an error response trying to query subscription purchases");
            }
        } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.i(logTag, "Skipped subscription purchases query since they are not supported");
        } else {
            Log.w(logTag, "queryPurchases() got an error response code: " +
                    purchasesResult.getResponseCode());
        }
        onQueryPurchasesFinished(purchasesResult);
    }

    /**
     * Buys the first subscription detail returned by the query. The purchase outcome comes back
     * through onPurchasesUpdated, not through the launch response code.
     */
    private void launchMonthlyFlow(Activity context, BillingResult billingResult,
                                   List<SkuDetails> skuDetailsList) {
        // Nothing to buy when the query failed or found no item.
        if (skuDetailsList == null || skuDetailsList.isEmpty())
            return;

        SkuDetails skuDetails = skuDetailsList.get(0);
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        int responseCode = mBillingClient.launchBillingFlow(context, flowParams).getResponseCode();
    }

    /**
     * Works like launchMonthlyFlow, but for the one-time in-app item.
     */
    private void launchLifetimeFlow(Activity context, BillingResult billingResult,
                                    List<SkuDetails> skuDetailsList) {
        // Nothing to buy when the query failed or found no item.
        if (skuDetailsList == null || skuDetailsList.isEmpty())
            return;

        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        SkuDetails skuDetails = skuDetailsList.get(0);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        int responseCode = mBillingClient.launchBillingFlow(context, flowParams).getResponseCode();
    }

    /**
     * Marks purchased when any listed purchase is one of the two known items and is in the
     * purchased state. The listener is told the list is ready even when result or its list is
     * null.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Update the UI and purchases inventory with new list of purchases
        if (result != null && result.getPurchasesList() != null) {
            for (int i = 0; i < result.getPurchasesList().size(); i++) {

                if ((result.getPurchasesList().get(i).getSku().equals("premium_subscription") | result.getPurchasesList().get(i).getSku().equals("monthly_basic"))
                        && result.getPurchasesList().get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    showMessage("Ored Id: " + result.getPurchasesList().get(i).getOrderId());

                    purchased = true;

                }

            }
        }

        listener.onPurchaseListReady();

    }

    private void showMessage(String s) {
        Log.i(logTag, s);
    }

    public void addPurchaseListener(PurchaseListener listen) {
        listener = listen;
    }

    /**
     * Must follow addPurchaseListener. Pending purchases are enabled and purchase results are
     * routed to onPurchasesUpdated. The connection is asynchronous, so queries should wait for
     * onConnectedSuccessfully.
     */
    public void initialize(Context context) {

        mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> onPurchasesUpdated(billingResult, list)).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode()
                        == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    showMessage("Client is ready!");
                    connected = true;
                    listener.onConnectedSuccessfully();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                showMessage("Client is disconnected");
                connected = false;
                listener.onDisconnected();
            }
        });

    }

    /**
     * Returns false before initialize instead of failing.
     */
    public boolean isSubscriptionsSupported() {
        return mBillingClient != null && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    /**
     * The Runnable runs at once on the calling thread, so this call blocks until loadPurchases
     * finishes. It needs initialize to have run, since mBillingClient is null until then.
     */
    public void queryPurchases(){

        Runnable queryToExecute = () -> {
            loadPurchases();
        };
        queryToExecute.run();


    }

    /**
     * Chooses the product by type and by device support. "monthly" with subscriptions supported
     * queries monthly_basic as a subscription. "lifetime", or any type when subscriptions are
     * unsupported, queries premium_subscription as an in-app item. For example, "monthly" on a
     * device without subscription support falls through to the lifetime item, and an unknown type
     * with support does nothing.
     */
    public void showFlow(Activity context, String purchasetype) {
        showMessage("I am in show flow");
        if (purchasetype.equals("monthly") & mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode()
                == BillingClient.BillingResponseCode.OK) {

            List<String> skuList = new ArrayList<>();
            skuList.add("monthly_basic");


            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> launchMonthlyFlow(context, billingResult, skuDetailsList)
            );
        } else if (purchasetype.equals("lifetime") | mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
            List<String> skuList = new ArrayList<>();
            skuList.add("premium_subscription");


            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> launchLifetimeFlow(context, billingResult, skuDetailsList)
            );

        }

    }

}
