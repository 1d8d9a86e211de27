/*
 * Receives the product id, the purchase token and the billing response code when a consume request
 * ends.
 */
package com.veldatro.plugins.iap;

public interface RGConsumeCompleteListener {

    void onConsumeComplete(String productId, String purchaseToken, int responseCode);
}
