/*
 * Plain stand-in for the Play Billing client (a billing service of the Play Store, which
 * Robolectric lacks), under the obfuscated names this app imports, so the app's code can run here.
 * It answers unpaid: no purchases, and the purchase flow reports that the user cancelled. Only a
 * test's own call to b_2.setPurchaseForTest may set a purchase. Written from this app's callers.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SkuDetailsParams: the SKUs to look up and their type. c() gives the builder.
 */
public class o {

    final List<String> skus;
    final String type;

    private o(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static b_2 c() {
        return new b_2();
    }

    /**
     * Builder: a(skuList), a(type), a() to build.
     */
    public static class b_2 {
        private List<String> skus = Collections.emptyList();
        private String type;

        public b_2 a(List<String> skus) {
            this.skus = skus == null ? Collections.<String>emptyList() : new ArrayList<>(skus);
            return this;
        }

        public b_2 a(String type) {
            this.type = type;
            return this;
        }

        public o a() {
            return new o(skus, type);
        }
    }
}
