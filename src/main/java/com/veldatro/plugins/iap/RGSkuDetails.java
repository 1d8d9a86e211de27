/*
 * Copies a billing SkuDetails into plain fields so the whole product can be serialized to JSON
 * with Gson, and adds a decimal price worked out from the micros amount.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

public class RGSkuDetails {

    private String productId;
    private String title;
    private String description;
    private String type;
    private String price;
    private String priceCurrencyCode;

    private long priceAmountMicros;
    private String subscriptionPeriod;
    private String freeTrialPeriod;
    private String introductoryPrice;
    private String introductoryPricePeriod;
    private String introductoryPriceCycles;
    private String introductoryPriceAmountMicros;
    private String priceWithLocalCurrencySymbol;

    public RGSkuDetails(SkuDetails skuDetails) {
        productId = skuDetails.getSku();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        type = skuDetails.getType();
        // Example: 1990000 micros becomes "1.99", and 2000000 becomes "2.0" because String.valueOf
        // on a double keeps at least one decimal place.
        price = String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0);
        priceCurrencyCode = skuDetails.getPriceCurrencyCode();

        priceAmountMicros = skuDetails.getPriceAmountMicros();
        subscriptionPeriod = skuDetails.getSubscriptionPeriod(); // Only for Subscription items
        freeTrialPeriod = skuDetails.getFreeTrialPeriod(); // Only for Subscription items
        introductoryPrice = skuDetails.getIntroductoryPrice(); // Only for Subscription items
        introductoryPricePeriod = skuDetails.getIntroductoryPricePeriod(); // Only for Subscription items
        introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles(); // Only for Subscription items
        introductoryPriceAmountMicros = skuDetails.getIntroductoryPriceAmountMicros(); // Only for Subscription items
        // Holds the store's formatted price string, unlike price above, which is a bare number.
        priceWithLocalCurrencySymbol = skuDetails.getPrice();

    }


    /**
     * Gson serializes each private field under its field name, so renaming a field changes the
     * JSON keys consumers read; by Gson's default settings null fields are left out.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        // Delegates to toJsonString, so logging or concatenating this object yields JSON.
        return toJsonString();
    }
}
