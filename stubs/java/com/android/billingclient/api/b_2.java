/*
 * Plain stand-in for the Play Billing client (a billing service of the Play Store, which
 * Robolectric lacks), under the obfuscated names this app imports, so the app's code can run here.
 * It answers unpaid: no purchases, and the purchase flow reports that the user cancelled. Only a
 * test's own call to b_2.setPurchaseForTest may set a purchase. Written from this app's callers.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * BillingClient. Built with a(context).a(purchasesListener).a(). Instance calls: a(stateListener)
 * connects; b() tells whether it is connected; a() ends the connection; a(feature) checks a
 * feature; b(type) lists the purchases of a type; a(activity, flowParams) starts a purchase flow;
 * a(skuParams, listener) looks up SKU details; a(token, listener) consumes a purchase.
 * Listeners hear the answers on the main thread.
 *
 * The store account holds no purchases, so every purchase flow ends with USER_CANCELED. A test may
 * call setPurchaseForTest (nothing in the app calls it): the purchase then belongs to the account,
 * and a purchase flow for its SKU ends with OK and that purchase.
 */
public class b_2 {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int FEATURE_NOT_SUPPORTED = -2;
    static final int SERVICE_DISCONNECTED = -1;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_NOT_OWNED = 8;

    /** Purchases a test has set, in the order set. */
    private static final List<i> testPurchases = new ArrayList<>();

    private final Context context;
    private final k purchasesListener;
    private boolean ready;

    private b_2(Context context, k purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    /**
     * For tests only: makes the store account own a purchase of sku ("inapp" or "subs"), as if
     * the test's user had paid for it. Returns the purchase.
     */
    public static synchronized i setPurchaseForTest(String sku, String type) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.standin-" + UUID.randomUUID());
            json.put("productId", sku);
            json.put("type", type);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("autoRenewing", "subs".equals(type));
            i purchase = new i(json.toString(), "standin-signature");
            testPurchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests only: the store account owns nothing again. */
    public static synchronized void clearPurchasesForTest() {
        testPurchases.clear();
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /**
     * Builder: a(purchasesListener), a() to build.
     */
    public static class a_2 {
        private final Context context;
        private k listener;

        a_2(Context context) {
            this.context = context;
        }

        public a_2 a(k listener) {
            this.listener = listener;
            return this;
        }

        public b_2 a() {
            if (context == null || listener == null) {
                throw new IllegalArgumentException("A context and a purchases listener are required");
            }
            return new b_2(context, listener);
        }
    }

    /** startConnection */
    public void a(final d_2 listener) {
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(OK);
            }
        });
    }

    /** isReady */
    public boolean b() {
        return ready;
    }

    /** endConnection */
    public void a() {
        ready = false;
    }

    /** isFeatureSupported: subscriptions are supported. */
    public int a(String feature) {
        if (!ready) return SERVICE_DISCONNECTED;
        return "subscriptions".equals(feature) || "subscriptionsUpdate".equals(feature) ? OK : FEATURE_NOT_SUPPORTED;
    }

    /** queryPurchases of a type ("inapp" or "subs"). */
    public i.a_2 b(String type) {
        if (!ready) return new i.a_2(SERVICE_DISCONNECTED, Collections.<i>emptyList());
        return new i.a_2(OK, ownedOfType(type));
    }

    /** launchBillingFlow: OK with the purchase when the account owns the SKU, else USER_CANCELED. */
    public int a(Activity activity, e_2 params) {
        if (!ready) return SERVICE_DISCONNECTED;
        if (params == null || params.sku == null) return DEVELOPER_ERROR;
        final i owned = owned(params.sku);
        post(new Runnable() {
            @Override
            public void run() {
                if (owned != null) {
                    purchasesListener.a(OK, new ArrayList<>(Collections.singletonList(owned)));
                } else {
                    purchasesListener.a(USER_CANCELED, null);
                }
            }
        });
        return OK;
    }

    /** querySkuDetailsAsync: details for each SKU the params name. */
    public void a(o params, final p listener) {
        final int code;
        final List<n> details = new ArrayList<>();
        if (!ready) {
            code = SERVICE_DISCONNECTED;
        } else {
            code = OK;
            for (String sku : params.skus) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.type);
                    json.put("title", sku);
                    json.put("packageName", context.getPackageName());
                    details.add(new n(json.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(code, code == OK ? details : null);
            }
        });
    }

    /** consumeAsync: the owned purchase with that token is used up. */
    public void a(final String purchaseToken, final f_2 listener) {
        final int code;
        if (!ready) {
            code = SERVICE_DISCONNECTED;
        } else {
            synchronized (b_2.class) {
                i found = null;
                for (i purchase : testPurchases) {
                    if (purchase.token().equals(purchaseToken)) found = purchase;
                }
                code = found != null && testPurchases.remove(found) ? OK : ITEM_NOT_OWNED;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.a(code, purchaseToken);
            }
        });
    }

    private static synchronized List<i> ownedOfType(String type) {
        List<i> list = new ArrayList<>();
        for (i purchase : testPurchases) {
            if (type != null && type.equals(typeOf(purchase))) list.add(purchase);
        }
        return list;
    }

    private static synchronized i owned(String sku) {
        for (i purchase : testPurchases) {
            if (sku.equals(purchase.g())) return purchase;
        }
        return null;
    }

    private static String typeOf(i purchase) {
        try {
            return new JSONObject(purchase.b()).optString("type");
        } catch (JSONException e) {
            return "";
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
