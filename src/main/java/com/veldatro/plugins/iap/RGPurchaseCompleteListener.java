/*
 * Callback receiving purchases, possibly null, with a billing or plugin response code.
 */
package com.veldatro.plugins.iap;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface RGPurchaseCompleteListener {

    void onPurchaseComplete(@Nullable List<Purchase> purchaseList, int responseCode);
}
