/*
 * Receives a product query's answer: a possibly null list of product details and the billing
 * response code.
 */
package com.veldatro.plugins.iap;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface RGSKUQueryCompleteListener {

    void onSkuQueryComplete(@Nullable List<SkuDetails> skuDetailsList, int responseCode);
}
