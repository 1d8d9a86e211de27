/*
 * Verifies a batch of Play billing purchases and reports them all at once through a listener. The
 * static entry point builds an instance that holds the purchase list and an empty map keyed by
 * product ID, then hands a token to the token handler. Without a token, every purchase is marked
 * valid and the listener is called straight away. With a token, each purchase whose SKU is known
 * gets a GET request to the Android Publisher purchases endpoint, and the response parser records
 * the outcome. The listener fires once the map holds as many entries as the input list, so
 * purchases rejected for a missing SKU count toward that total.
 */
package com.veldatro.plugins.iap.verification;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.veldatro.plugins.iap.IAPUtil;
import com.veldatro.plugins.iap.RGIAPManager;
import com.veldatro.plugins.iap.RGPurchaseDetails;
import com.veldatro.plugins.utilities.Util;
import com.veldatro.security.SecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles purchase verification using Google Play's Developer API.
 *
 * This class orchestrates the process of verifying purchases obtained through
 * the Google Play Billing Library. It queries the Google Play Developer API
 * to validate the purchase details, ensuring that purchases are legitimate
 * and have not been tampered with.
 */
public class IAPVerification {
    private Context context; // Application context
    private RGPurchaseVerificationListener listener; // Listener for verification results
    private List<RGPurchaseDetails> purchases; // List of purchases to be verified
    /**
     * Keyed by product ID, so a later purchase with the same ID replaces an earlier one. Its size
     * is compared with purchases.size() to decide when every purchase has an outcome.
     */
    private HashMap<String, RGPurchaseDetails> verifiedPurchases; // Stores verified purchases
    private String accessToken; // Access token for Google Play Developer API

    /**
     * Initiates the validation of a list of purchases.
     *
     * This static method is the entry point for purchase verification. It creates
     * an instance of {@link IAPVerification} and starts the process of retrieving
     * an access token and then verifying each purchase against the Google Play
     * Developer API.
     *
     * @param context   The application context.
     * @param purchases The list of purchases to be verified.
     * @param listener  The listener to receive the verification results.
     */
    public static void validatePurchase(Context context, List<RGPurchaseDetails> purchases, RGPurchaseVerificationListener listener) {
        IAPVerification verification = new IAPVerification(context, purchases);
        // Set before the token step because the no-token path calls the listener synchronously,
        // from inside getAccessToken.
        verification.listener = listener;
        verification.getAccessToken(context);
    }


    /**
     * Constructor for IAPVerification.
     *
     * @param context The application context.
     * @param purchases The list of purchases to be verified.
     */
    private IAPVerification(Context context, List<RGPurchaseDetails> purchases) {
        this.context = context;
        this.purchases = purchases;
        this.verifiedPurchases = new HashMap<>();
    }

    /**
     * Retrieves an access token for the Google Play Developer API.
     *
     * Currently, it always calls {@link #onAccessTokenReceived(String)} with a null token.
     *
     * @param context The application context.
     */
    private void getAccessToken(Context context) {
        onAccessTokenReceived(null);
    }

    /**
     * Handles the received access token and proceeds with purchase verification.
     *
     * If an access token is available, this method sends requests to the Google Play
     * Developer API to verify each purchase. If no access token is available, it
     * assumes all purchases are valid and proceeds with the verification completion
     * callback.
     *
     * @param accessToken The access token for the Google Play Developer API, or null if not available.
     */
    private void onAccessTokenReceived(String accessToken) {
        // Kept in a field because getRequestToVerifyReceipt reads it when building each URL.
        this.accessToken = accessToken;
        IAPUtil.printLog("onAccessTokenReceived()->>Id Access token Null: " + (accessToken == null || accessToken.isEmpty()));

        if (accessToken == null || accessToken.isEmpty()) {
            // If no access token, mark all purchases as valid
            boolean isValidAccessToken = true;
            for (RGPurchaseDetails purchase : purchases) {
                purchase.setValidPurchase(isValidAccessToken);
                // For an empty purchase list this loop does nothing, and the listener receives an
                // empty list.
                verifiedPurchases.put(purchase.getProductId(), purchase);
            }
            callVerificationCompleteCallback();
        }
        else if (purchases.size() > 0) {
            // A new queue is created on each call. Results do not come back here; they arrive
            // later through each request's parseNetworkResponse.
            RequestQueue queue = Volley.newRequestQueue(context);
            for (RGPurchaseDetails purchase : purchases) {
                // The SKU supplies the purchase type. When getSku returns null the type is
                // unknown, so the purchase is recorded as invalid and no request is sent.
                SkuDetails skuDetail = RGIAPManager.getSku(purchase.getProductId());
                if(skuDetail == null){
                    purchase.setValidPurchase(false);
                    verifiedPurchases.put(purchase.getProductId(), purchase);
                    // The invalid entry still counts toward the map size that triggers the
                    // completion callback.
                    continue;
                }
                StringRequest request = getRequestToVerifyReceipt(purchase, skuDetail.getType());
                queue.add(request);
            }
            queue.start();
        } else {
            // A token is present but there are no purchases, so an empty result is reported
            // immediately.
            callVerificationCompleteCallback();
        }
    }

    /**
     * Creates a Volley StringRequest to verify a purchase with the Google Play Developer API.
     *
     * This method constructs the URL for the verification request with the access token as a query parameter.
     * It also defines the response handler which parses the purchase information and determines
     * whether the purchase is valid based on the response and the type of purchase (inapp or subscription).
     *
     * @param purchase    The purchase details to be verified.
     * @param purchaseType The type of purchase (e.g., "inapp", "subs").
     * @return A StringRequest object configured for purchase verification.
     */
    private StringRequest getRequestToVerifyReceipt(final RGPurchaseDetails purchase,final String purchaseType) {
        // Any type other than "inapp" (case-insensitive) selects the subscriptions path. Example:
        // package "a.b", type "inapp", product "coins" and token "t" build
        // .../applications/a.b/purchases/products/coins/t?access_token=... with the stored token
        // appended.
        String url = String.format(
                "https://www.googleapis.com/androidpublisher/v3/applications/%1$s/purchases/%2$s/%3$s/%4$s?access_token=%5$s",
                purchase.getPackageName(),
                (purchaseType.equalsIgnoreCase("inapp") ? "products" : "subscriptions"),
                purchase.getProductId(),
                purchase.getPurchaseToken(),
                accessToken
        );

        // The access token is masked so it does not end up in the log
        IAPUtil.printLog("getRequestToVerifyReceipt()->>Url To Hit: " + url.replace(accessToken, "***"));

        // Uses the GET constructor with a null success listener. All result handling happens in
        // the overridden parseNetworkResponse, and the error listener only logs.
        StringRequest request = new StringRequest(url
                , null
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs; this path writes nothing to verifiedPurchases.
                IAPUtil.printLog("getRequestToVerifyReceipt, onErrorResponse:" + error.getMessage());
            }
        }
        ) {
            // Volley calls this on its network dispatcher thread, so the map update and the
            // completion callback below run off the main thread.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                IAPUtil.printLog("getRequestToVerifyReceipt.parseNetworkResponse()->>StatusCode: " + response.statusCode);

                ProductPurchaseInfo receiptData = null;
                // Starts false, so any status other than 200 records the purchase as invalid with
                // null purchase info.
                boolean isValid = false;

                switch (response.statusCode){
                    case 200:{
                        // Assumed valid at first; each check below can only clear the flag, never
                        // set it again.
                        isValid = true;
                        // Parse response data into ProductPurchaseInfo object
                        Gson gson = new Gson();
                        // new String(byte[]) decodes with the platform default charset. Gson
                        // returns null for an empty body, which falls to the else branch.
                        receiptData = gson.fromJson(new String(response.data), ProductPurchaseInfo.class);

                        // Perform additional checks based on purchase type
                        if (receiptData != null) {
                            // Check if order ID matches
                            if (!receiptData.getOrderId().equals(purchase.getOrderId())) {
                                isValid = false;
                            }

                            // Only "subs" (ignoring case) takes the subscription branch; any other
                            // type, including "inapp", takes the in-app branch.
                            if (purchaseType.equalsIgnoreCase("subs")) {
                                // For subscriptions, a payment state of 0 means invalid
                                if (receiptData.getPaymentState() == 0) {
                                    isValid = false;
                                }
                            } else {
                                // For in-app purchases, check consumption and purchase state
                                if (receiptData.getConsumptionState() != 0 || receiptData.getPurchaseState() != 0) {
                                    // Both states must be 0. For example, consumptionState 1 with
                                    // purchaseState 0 marks the purchase invalid.
                                    isValid = false;
                                }
                            }
                        } else {
                            isValid = false;
                        }
                    }break;
                }

                // Set purchase validation status and info
                purchase.setValidPurchase(isValid);
                // receiptData stays null for a non-200 status or an empty body.
                purchase.setPurchaseInfo(receiptData);
                verifiedPurchases.put(purchase.getProductId(), purchase);

                // Call verification completion callback if all purchases are verified
                if(verifiedPurchases.size() == purchases.size()){
                    // Fires on the response that brings the map size up to the list size. For
                    // example, with three purchases and one missing SKU, it fires after the second
                    // response.
                    callVerificationCompleteCallback();
                }
                // Returns the body decoded as a string for Volley to deliver; the verification
                // result has already been recorded above.
                return super.parseNetworkResponse(response);
            }
        };

        return request;
    }

    /**
     * Calls the verification completion callback with the list of verified purchases.
     * This method is invoked once all purchases have been processed or when an access token
     * is not available.
     */
    private void callVerificationCompleteCallback() {
        if (listener != null) {
            // Copies the map values, so the list order follows HashMap iteration, not the input
            // order.
            List<RGPurchaseDetails> verifiedIAPList = new ArrayList<>(verifiedPurchases.values());
            listener.onVerificationComplete(verifiedIAPList);
        } else {
            IAPUtil.printLog("callVerificationCompleteCallback is Null");
        }
    }

    /**
     * Retrieves the public key used for signature verification.
     * This method reads the public key from an asset file and decrypts it using a security utility.
     *
     * @return The decrypted public key as a string.
     */
    private String getPublicKey() {
        return SecurityUtil.decrypt(Util.readFileFromAsset("public_key.cert"));
    }
}
