/*
 * Holds the order id and three state codes of a purchase. It has no setters or constructor
 * arguments, so its fields can only be filled by reflection, as a JSON parser does. Unfilled
 * fields stay null or 0.
 */
package com.veldatro.plugins.iap.verification;

/**
 * The part of a purchase answer of the Play Developer API that the verification reads.
 */
public class ProductPurchaseInfo {

    private String orderId;
    private int paymentState;
    private int consumptionState;
    private int purchaseState;

    public String getOrderId() {
        return orderId;
    }

    public int getPaymentState() {
        return paymentState;
    }

    public int getConsumptionState() {
        return consumptionState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
