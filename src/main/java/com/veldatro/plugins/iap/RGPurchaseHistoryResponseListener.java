/*
 * Receives a purchase-history answer: a possibly null list of purchases and the billing response
 * code.
 */
package com.veldatro.plugins.iap;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface RGPurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(@Nullable List<Purchase> purchaseList, int responseCode);
}
