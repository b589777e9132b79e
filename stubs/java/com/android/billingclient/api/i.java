/*
 * Plain stand-in for the Play Billing client (a billing service of the Play Store, which
 * Robolectric lacks), under the obfuscated names this app imports, so the app's code can run here.
 * It answers unpaid: no purchases, and the purchase flow reports that the user cancelled. Only a
 * test's own call to b_2.setPurchaseForTest may set a purchase. Written from this app's callers.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase: b() its original JSON, f() its signature, g() its SKU, h() whether it renews itself.
 */
public class i {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public i(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String b() {
        return originalJson;
    }

    public String f() {
        return signature;
    }

    public String g() {
        return json.optString("productId");
    }

    public boolean h() {
        return json.optBoolean("autoRenewing");
    }

    String token() {
        return json.optString("purchaseToken");
    }

    /**
     * PurchasesResult: b() the response code, a() the purchases (a list the caller may add to).
     */
    public static class a_2 {
        private final int responseCode;
        private final List<i> purchases;

        a_2(int responseCode, List<i> purchases) {
            this.responseCode = responseCode;
            this.purchases = new ArrayList<>(purchases);
        }

        public int b() {
            return responseCode;
        }

        public List<i> a() {
            return purchases;
        }
    }
}
