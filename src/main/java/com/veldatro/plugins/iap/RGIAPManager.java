/*
 * Wraps one static Play Billing client to load product details, launch purchases, report owned
 * items and history, and consume purchases. Every outcome goes back through listeners the caller
 * supplies. The client is built lazily on the first querySKUDetails call, which connects and then
 * calls itself again once setup finishes. Until then the other operations report
 * RESPONSE_BILLING_NOT_INITIALIZE or do nothing. All state is static and shared: the client, the
 * latest purchase listener, the product id of the purchase in flight, and a cache of every
 * SkuDetails returned so far, which the lookup helpers search. Results of the billing flow arrive
 * later in the client's update listener, which matches them to the in-flight product id before
 * notifying the stored listener.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class RGIAPManager {

    /**
     * Plugin-defined codes outside the -2 to 8 range that parseBillingResponse names for billing
     * codes, so they can share the responseCode argument that listeners receive.
     */
    public static final int RESPONSE_SKU_LIST_EMPTY = -2000;
    public static final int RESPONSE_BILLING_NOT_INITIALIZE = -2001;

    /**
     * Created once by initializeIAP and reused afterwards; null means no SKU query has started
     * initialization yet.
     */
    private static BillingClient billingClient;
    /**
     * Replaced by each purchaseItem, queryAlreadyOwnedItems and initializeIAP call, so only the
     * latest caller's listener receives later purchase updates.
     */
    private static RGPurchaseCompleteListener purchaseCompleteListener;
    /**
     * Set by purchaseItem and cleared after each listener delivery; the purchase-update callback
     * uses it to choose which returned purchase to report.
     */
    private static String productIdPurchaseInProgress;
    /**
     * Grows with every SKU query that returns details and is never emptied here; the lookup
     * helpers search it, so they only find products queried earlier.
     */
    private static HashSet<SkuDetails> globalSkuHashSet = new HashSet<>();

    /**
     * Has three outcomes. With no client it starts initialization, which calls back into this
     * method after setup. With a ready client it queries asynchronously, caches any returned
     * details and forwards the list and code. With a client that is not ready it reports
     * RESPONSE_BILLING_NOT_INITIALIZE at once and does not retry.
     */
    public static void querySKUDetails(Context context, final List<String> skuList, final String skuType, final RGSKUQueryCompleteListener skuQueryCompleteListener, RGPurchaseCompleteListener purchaseCompleteListener) {

        if (billingClient == null) {
            IAPUtil.printLog("querySKUDetails, Initializing IAP ");
            initializeIAP(context, skuList, skuType, skuQueryCompleteListener, purchaseCompleteListener);
        } else if (billingClient.isReady()) {

            IAPUtil.printLog("querySKUDetails, Querying items: SKUList Size: " + (skuList != null ? skuList.size() : "null") + ", SKUType: " + skuType);

            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(skuList).setType(skuType);

            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    IAPUtil.printLog("querySKUDetails, onSkuDetailsResponse, Response Code:" + parseBillingResponse(responseCode));
                    if (skuDetailsList != null) {
                        // Added to the shared cache before the caller is notified, so lookups made
                        // inside the listener already see these products.
                        globalSkuHashSet.addAll(skuDetailsList);
                        IAPUtil.printLog("onSkuDetailsResponse, Added SKU Count: " + skuDetailsList.size() + ", Total SKU in Set Count:" + globalSkuHashSet.size());
                    }

                    if (skuQueryCompleteListener != null) {
                        // The list may be null here; the raw response code is passed through so
                        // the caller decides what counts as failure.
                        skuQueryCompleteListener.onSkuQueryComplete(skuDetailsList, responseCode);
                    }
                }
            });
        } else {
            if (skuQueryCompleteListener != null) {
                skuQueryCompleteListener.onSkuQueryComplete(null, RESPONSE_BILLING_NOT_INITIALIZE);
            } else {
                IAPUtil.printLog("querySKUDetails, listenet is null");
            }
        }
    }


    /**
     * Stores the product and listener first so the purchase-update callback can match the result.
     * An already-owned product is reported straight away with code 7 and the billing flow is not
     * opened. With no client, only a log line is written and the listener is not called.
     */
    public static void purchaseItem(Context context, String productId, String skuType, RGPurchaseCompleteListener purchaseCompleteListener) {
        IAPUtil.printLog("purchaseItem, ItemId :" + productId);
        productIdPurchaseInProgress = productId;
        RGIAPManager.purchaseCompleteListener = purchaseCompleteListener;

        if (billingClient != null) {

            Purchase purchase = isItemAlreadyOwned(productId, skuType);
            if (purchase != null) {
                verifyAndCallPurchaseCompleteListener(context, purchase, 7); // ITEM_ALREADY_OWNED
            } else {
                purchaseIAP(context, productId, skuType, purchaseCompleteListener);
            }
        } else {
            IAPUtil.printLog("purchaseItem: Billing Client is Null");
        }
    }


    /**
     * Relies on purchaseItem having checked that billingClient is non-null; context must be an
     * Activity because it is cast for launchBillingFlow.
     */
    private static void purchaseIAP(Context context, String productId, String skuType, RGPurchaseCompleteListener purchaseCompleteListener) {
        if (billingClient.isReady()) {
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
            billingFlowParamsBuilder.setSku(productId).setType(skuType);
            BillingFlowParams flowParams = billingFlowParamsBuilder.build();
            int responseCode = billingClient.launchBillingFlow((Activity) context, flowParams);


            IAPUtil.printLog("purchaseItem, Billing Flow Response Code:" + parseBillingResponse(responseCode));

            // When the store says the item is owned, the owned purchases of this type are reported
            // instead of an error.
            if (responseCode == 7) { // ITEM_ALREADY_OWNED
                queryAlreadyOwnedItems(context, skuType, purchaseCompleteListener);
            } else if (responseCode != 0) { // No callback on success
                if (purchaseCompleteListener != null) {
                    purchaseCompleteListener.onPurchaseComplete(null, responseCode);
                }
            }
        } else {
            IAPUtil.printLog("purchaseItem, billing client is not initialized");
            if (purchaseCompleteListener != null) {
                purchaseCompleteListener.onPurchaseComplete(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }


    /**
     * Reads owned purchases synchronously and delivers the whole list with its response code. The
     * given listener also becomes the stored one, and the delivery helper clears the in-flight
     * product id.
     */
    public static void queryAlreadyOwnedItems(Context context, String skuType, RGPurchaseCompleteListener purchaseCompleteListener) {
        RGIAPManager.purchaseCompleteListener = purchaseCompleteListener;

        if (billingClient != null && billingClient.isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

            verifyAndCallPurchaseCompleteListener(context, purchasesResult.getPurchasesList(), purchasesResult.getResponseCode());

        } else {

            if (purchaseCompleteListener != null) {
                purchaseCompleteListener.onPurchaseComplete(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }


    /**
     * Leaves the shared listener untouched; history arrives asynchronously, but a missing or
     * unready client is reported synchronously with RESPONSE_BILLING_NOT_INITIALIZE.
     */
    public static void getPurchaseHistory(final String skuType, final RGPurchaseHistoryResponseListener historyListener) {

        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                    if (historyListener != null) {
                        historyListener.onPurchaseHistoryResponse(purchasesList, responseCode);
                    }
                }
            });
        } else {
            if (historyListener != null) {
                historyListener.onPurchaseHistoryResponse(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }

    /**
     * Consumption is keyed by purchaseToken alone; productId is only echoed back to the listener.
     */
    public static void consumeItem(final String productId, final String purchaseToken, final RGConsumeCompleteListener consumeListener) {

        if (billingClient != null && billingClient.isReady()) {
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String purchaseToken) {
                    IAPUtil.printLog("onConsumeResponse, Result Code:" + parseBillingResponse(responseCode));
                    if (consumeListener != null) {
                        consumeListener.onConsumeComplete(productId, purchaseToken, responseCode);
                    }

                }
            };
            billingClient.consumeAsync(purchaseToken, consumeResponseListener);
        } else {
            if (consumeListener != null) {
                consumeListener.onConsumeComplete(productId, purchaseToken, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        }
    }


    /**
     * Builds the client only if none exists, but starts a connection on every call, including the
     * reconnect from onBillingServiceDisconnected.
     */
    private static void initializeIAP(final Context context, final List<String> skuList, final String skuType, final RGSKUQueryCompleteListener skuQueryCompleteListener, final RGPurchaseCompleteListener purchaseCompleteListener) {

        RGIAPManager.purchaseCompleteListener = purchaseCompleteListener;

        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

                    IAPUtil.printLog("onPurchasesUpdated, Response Code:" + parseBillingResponse(responseCode));
                    IAPUtil.printLog("onPurchasesUpdated, productIdPurchaseInProgress: " + productIdPurchaseInProgress + ", PurchasesAreNull: " + (purchases == null));
                    Purchase purchaseToBeVerified = null;
                    // With no purchase list, the pending product is looked up among owned in-app
                    // items first, then subscriptions, and the first hit wins.
                    if (purchases == null) {
                        Purchase purchase = isItemAlreadyOwned(productIdPurchaseInProgress, BillingClient.SkuType.INAPP);
                        if (purchase == null) {
                            purchase = isItemAlreadyOwned(productIdPurchaseInProgress, BillingClient.SkuType.SUBS);
                        }
                        purchaseToBeVerified = purchase;
                    } else {
                        // There is no break, so if several purchases share the product id the last
                        // one is reported; a list with no match reports null with the response
                        // code.
                        for (Purchase purchase : purchases) {
                            if (purchase.getSku().equalsIgnoreCase(productIdPurchaseInProgress)) {
                                purchaseToBeVerified = purchase;
                            }
                        }
                    }

                    // Runs even when nothing matched, so the listener always receives the response
                    // code.
                    verifyAndCallPurchaseCompleteListener(context, purchaseToBeVerified, responseCode);
                }
            }).build();
        }


        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                IAPUtil.printLog("onBillingSetupFinished, ResultCode: " + resultCode);
                // Only a setup call carrying a non-null list and a non-empty type goes on to the
                // query; because the client now exists, querySKUDetails takes its query branch
                // instead of initializing again.
                if (billingClient.isReady() && skuList != null && skuType != null && !skuType.isEmpty()) {
                    querySKUDetails(context, skuList, skuType, skuQueryCompleteListener, purchaseCompleteListener);
                } else {
                    // Example: after a disconnect the reconnect passes an empty list and an empty
                    // type, so this branch runs and the SKU listener receives null with the setup
                    // result code.
                    if (skuQueryCompleteListener != null && skuList != null) {
                        skuQueryCompleteListener.onSkuQueryComplete(null, resultCode);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                IAPUtil.printLog("onBillingServiceDisconnected called");
                // Reconnects with the same listeners but no SKUs, so no product query is repeated.
                initializeIAP(context, new ArrayList<String>(), "", skuQueryCompleteListener, purchaseCompleteListener);
            }
        });
    }


    /**
     * Wraps a single purchase in a one-element list, or passes null when there is none, so both
     * call paths share the list overload.
     */
    private static void verifyAndCallPurchaseCompleteListener(Context context, @Nullable Purchase purchase, int responseCode) {
        List<Purchase> purchases = null;
        if (purchase != null) {
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }

        verifyAndCallPurchaseCompleteListener(context, purchases, responseCode);
    }

    private static void verifyAndCallPurchaseCompleteListener(Context context, @Nullable List<Purchase> purchases, int responseCode) {
        if (purchaseCompleteListener != null) {
            purchaseCompleteListener.onPurchaseComplete(purchases, responseCode);
        } else {
            IAPUtil.printLog("purchaseCompleteListener is Null");
        }

        // Cleared after every delivery, even with no listener, so a later update with no pending
        // purchaseItem matches no product.
        productIdPurchaseInProgress = null;
    }

    // Utility Methods
    public static String getSkuType(String productId) {
        // Searches the cached details case-insensitively and returns the type of the first match,
        // or UNKNOWN when the product has not been queried.
        String productType = "UNKNOWN";
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(productId)) {
                productType = skuDetails.getType();
                break;
            }
        }

        return productType;
    }

    /**
     * Returns a cached product whose price string and description both occur in the given text.
     * HashSet order is unspecified, so with several matches any one may come back; null means none
     * matched.
     */
    public static SkuDetails getSkuByPriceAndDescription(String unityString) {
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (unityString.contains(skuDetails.getPrice()) && unityString.contains(skuDetails.getDescription())) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * Uses the same case-insensitive match as getSkuType but returns the details object, or null.
     */
    public static SkuDetails getSku(String productId) {
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(productId)) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * Gives the same answer as checking getSku(productId) for non-null.
     */
    public static boolean isSkuExistInGlobalList(String productId) {
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(productId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the owned Purchase whose product id matches case-insensitively, or null when none
     * matches or the client is missing or not ready.
     */
    public static Purchase isItemAlreadyOwned(String productId, String skuType) {
        Purchase itemAlreadyPurchased = null;

        if (billingClient != null && billingClient.isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

            if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    if (purchase.getSku().equalsIgnoreCase(productId)) {
                        itemAlreadyPurchased = purchase;
                        break;
                    }
                }
            } else {
                IAPUtil.printLog("isItemAlreadyOwned, Reach 10");
            }
        } else {
            IAPUtil.printLog("isItemAlreadyOwned, billing is not ready");
        }

        return itemAlreadyPurchased;
    }

    /**
     * Returns the library's list for the type unfiltered, which may be null, or null when the
     * client is missing or not ready.
     */
    public static List<Purchase> getAlreadyOwnedItem(String skuType) {
        List<Purchase> purchaseList = null;

        if (billingClient != null && billingClient.isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

            if (purchasesResult != null) {

                purchaseList = purchasesResult.getPurchasesList();
            }
        }

        return purchaseList;
    }


    /**
     * Maps plugin codes and billing response codes to names for logging; any other value gives
     * UNKNOWN. Example: 7 gives ITEM_ALREADY_OWNED and 9 gives UNKNOWN.
     */
    public static String parseBillingResponse(int responseCode) {
        String response = "UNKNOWN";
        switch (responseCode) {
            case RESPONSE_SKU_LIST_EMPTY:
                response = "SKU_LIST_EMPTY";
                break;

            case RESPONSE_BILLING_NOT_INITIALIZE:
                response = "BILLING_NOT_INITIALIZE";
                break;

            case 0:
                response = "OK";
                break;

            case -2:
                response = "FEATURE_NOT_SUPPORTED";
                break;

            case 7:
                response = "ITEM_ALREADY_OWNED";
                break;

            case 8:
                response = "ITEM_NOT_OWNED";
                break;

            case 4:
                response = "ITEM_UNAVAILABLE";
                break;

            case 1:
                response = "USER_CANCELED";
                break;

            case -1:
                response = "SERVICE_DISCONNECTED";
                break;

            case 2:
                response = "SERVICE_UNAVAILABLE";
                break;

            case 6:
                response = "ERROR";
                break;

            case 3:
                response = "BILLING_UNAVAILABLE";
                break;

            case 5:
                response = "DEVELOPER_ERROR";
                break;

            default:

                break;
        }

        return response;
    }


}
