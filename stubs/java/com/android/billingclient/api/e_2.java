/*
 * Plain stand-in for the Play Billing client (a billing service of the Play Store, which
 * Robolectric lacks), under the obfuscated names this app imports, so the app's code can run here.
 * It answers unpaid: no purchases, and the purchase flow reports that the user cancelled. Only a
 * test's own call to b_2.setPurchaseForTest may set a purchase. Written from this app's callers.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * BillingFlowParams: the SKU to buy, its type and the SKUs it replaces. j() gives the builder.
 */
public class e_2 {

    final String sku;
    final String type;
    final ArrayList<String> oldSkus;

    private e_2(String sku, String type, ArrayList<String> oldSkus) {
        this.sku = sku;
        this.type = type;
        this.oldSkus = oldSkus;
    }

    public static a_2 j() {
        return new a_2();
    }

    /**
     * Builder: d(sku), e(type), a(oldSkus), a() to build.
     */
    public static class a_2 {
        private String sku;
        private String type;
        private ArrayList<String> oldSkus;

        public a_2 d(String sku) {
            this.sku = sku;
            return this;
        }

        public a_2 e(String type) {
            this.type = type;
            return this;
        }

        public a_2 a(ArrayList<String> oldSkus) {
            this.oldSkus = oldSkus;
            return this;
        }

        public e_2 a() {
            return new e_2(sku, type, oldSkus);
        }
    }
}
