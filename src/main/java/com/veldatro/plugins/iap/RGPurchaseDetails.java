/*
 * Holds one purchase as the plugin reports it. The constructor copies the ids and token from a
 * billing Purchase, verification then sets the validity and server info, and toJsonString
 * serializes the lot.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.veldatro.plugins.iap.verification.ProductPurchaseInfo;

public class RGPurchaseDetails {

    private String productId;
    private String orderId;
    private String packageName;
    private String purchaseToken;
    /**
     * Stays false until setValidPurchase is called, so an unverified purchase serializes as
     * invalid.
     */
    private boolean isValidPurchase;
    private ProductPurchaseInfo purchaseInfo;

    public RGPurchaseDetails(Purchase purchase) {
        productId = purchase.getSku();
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        purchaseToken = purchase.getPurchaseToken();
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setValidPurchase(boolean validPurchase) {
        isValidPurchase = validPurchase;
    }

    public void setPurchaseInfo(ProductPurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    /**
     * Gson writes each field under its Java name, which is why the tests read keys such as
     * isValidPurchase and packageName; a null purchaseInfo is left out of the JSON.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
