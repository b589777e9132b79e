/*
 * Plain stand-in for the Play Billing client (a billing service of the Play Store, which
 * Robolectric lacks), under the obfuscated names this app imports, so the app's code can run here.
 * It answers unpaid: no purchases, and the purchase flow reports that the user cancelled. Only a
 * test's own call to b_2.setPurchaseForTest may set a purchase. Written from this app's callers.
 */
package com.android.billingclient.api;

/**
 * SkuDetails: the details of one SKU, as JSON.
 */
public class n {

    private final String originalJson;

    public n(String originalJson) {
        this.originalJson = originalJson;
    }
}
