// Stand-in for Google Play Billing (a billing service, not part of this library): a small store in
// memory. Products are what a caller adds; a purchase flow ends unpaid (USER_CANCELED, no purchase)
// unless a test's own call has set the purchase for that product id.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> products = new HashMap<>();
    private static final Map<String, Purchase> paidPurchases = new HashMap<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<Purchase> purchaseHistory = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the library uses it to bind to the billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The library's builder throws when no purchases listener was set; this one accepts a null
         * listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Puts a product in the store. */
    public static void addSkuDetails(SkuDetails skuDetails) {
        products.put(skuDetails.getSku(), skuDetails);
    }

    /** The next purchase flow for this purchase's product ends paid, with this purchase. */
    public static void setPurchase(Purchase purchase) {
        paidPurchases.put(purchase.getSku(), purchase);
    }

    /** Empties the store: products, set purchases, owned items and history. */
    public static void clearStore() {
        products.clear();
        paidPurchases.clear();
        ownedPurchases.clear();
        purchaseHistory.clear();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This reports OK at once on the calling thread, where the library connects to the service and
     * reports later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(0);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails skuDetails = products.get(sku);
            if (skuDetails != null && skuDetails.getType().equals(params.getType())) {
                found.add(skuDetails);
            }
        }
        responseListener.onSkuDetailsResponse(0, found);
    }

    /**
     * No purchase screen is shown and readiness is never checked, while the library returns
     * SERVICE_DISCONNECTED before a connection.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails product = products.get(params.getSku());
        if (product == null || !product.getType().equals(params.getType())) {
            return 4; // ITEM_UNAVAILABLE
        }
        if (isOwned(params.getSku())) {
            return 7; // ITEM_ALREADY_OWNED
        }
        final Purchase purchase = paidPurchases.remove(params.getSku());
        if (purchase != null) {
            ownedPurchases.add(purchase);
            purchaseHistory.add(purchase);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    listener.onPurchasesUpdated(0, Collections.singletonList(purchase));
                } else {
                    listener.onPurchasesUpdated(1, null); // USER_CANCELED: the flow ends unpaid
                }
            }
        });
        return 0;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(0, ofType(ownedPurchases, skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(0, ofType(purchaseHistory, skuType));
    }

    /**
     * This answers synchronously, where the library answers later on the main thread.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                ownedPurchases.remove(purchase);
                consumeListener.onConsumeResponse(0, purchaseToken);
                return;
            }
        }
        consumeListener.onConsumeResponse(8, purchaseToken); // ITEM_NOT_OWNED
    }

    private static boolean isOwned(String sku) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (products.get(purchase.getSku()).getType().equals(skuType)) {
                result.add(purchase);
            }
        }
        return result;
    }
}
