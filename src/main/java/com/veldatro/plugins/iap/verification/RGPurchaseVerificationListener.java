/*
 * Receives the purchases after verification, each carrying its result through RGPurchaseDetails.
 */
package com.veldatro.plugins.iap.verification;

import com.veldatro.plugins.iap.RGPurchaseDetails;

import java.util.List;

public interface RGPurchaseVerificationListener {

    void onVerificationComplete(List<RGPurchaseDetails> verifiedPurchases);
}
