/*
 * Wraps a billing client for one activity: the constructor builds the client with this manager as
 * its update callback and connects at once, then tells the listener setup finished and loads
 * existing purchases. Queries, purchase launches and consumes go through runWhenConnected, which
 * reconnects first when the connected flag is clear. Each purchase passing the h() check in the
 * update callback has its receipt posted by sendReceipt with the plan and purchase type set
 * beforehand, and ReceiptResultHandler takes the server's answer.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import app.common.AppPreferences;
import app.model.PlanPrice;
import app.net.task.SubscriptionTask;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.i;
import com.android.billingclient.api.k;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements k {

    public static final int UNSET_RESPONSE_CODE = -1;
    private static final String
            TAG = "BillingManager",
            PUBLIC_KEY_PLACEHOLDER = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
    final Activity activity;
    final BillingListener listener;
    /**
     * Set by RetryReceiptRunnable just before a resend after a token refresh; while it is true, a
     * second UnAuthorized answer shows the session-expired screen.
     */
    boolean awaitingAuth = false;
    AppPreferences appPreferences;
    /**
     * Optional spinner; every use checks for null, so leaving it unset only means nothing is
     * shown.
     */
    RelativeLayout loadingView;
    private b_2 billingClient;
    private boolean connected;
    /**
     * Read by sendReceipt for duration and package ID, so set it before a purchase arrives; if it
     * is null, the request throws inside sendReceipt's try and only the spinner is hidden.
     */
    private PlanPrice plan;
    /**
     * Purchases whose receipts reached onSubscriptionFailed; processQueryResult empties it before
     * replaying a query.
     */
    final List<i> purchases = new ArrayList<>();
    public final ArrayList<String> purchasedSkus = new ArrayList<String>();
    private String purchaseType;
    private int setupResponseCode = UNSET_RESPONSE_CODE;
    private SubscriptionTask activeTask;
    /**
     * Created on the first consume; tokens are added but never removed, so each token is consumed
     * at most once per manager.
     */
    private Set<String> consumingTokens;

    /**
     * Basic interface for events sent by BillingManager.
     */
    public interface BillingListener {
        void onSetupFinished();

        void onPurchasesUpdated2(List<i> purchases);

        void onConsumeFinished(String token, int result);
    }

    /**
     * Only a setup answer of 0 runs the runnable below, so on failure onSetupFinished is never
     * called and no purchases are loaded.
     */
    public BillingManager(Activity activity, final BillingListener listener) {

        Log.d(TAG, "Creating Billing client.");
        this.activity = activity;
        appPreferences = AppPreferences.getInstance(activity);
        this.listener = listener;
        billingClient = b_2.a(this.activity).a(this).a();

        Log.d(TAG, "Starting setup.");
        startSetup(new Runnable() {
            @Override
            public void run() {

                BillingManager.this.listener.onSetupFinished();

                // Notifying the listener that billing client is ready
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases2();
            }
        });
    }

    public int getSetupResponseCode() {
        return setupResponseCode;
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Queries for in-app and subscriptions items purchases.
     */
    public void queryPurchases2() {

        // Queries "inapp" first and merges the "subs" results only when subscriptions are
        // supported and that query returned 0; processQueryResult then judges by the in-app code
        // alone, so a failed subscription query still lets in-app purchases through.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                i.a_2 purchasesResult = billingClient.b("inapp");
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported2()) {
                    i.a_2 subscriptionResult
                            = billingClient.b("subs");
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.b()
                            + " res: " + subscriptionResult.a().size());

                    if (subscriptionResult.b() == 0) {
                        purchasesResult.a().addAll(
                                subscriptionResult.a());
                    } else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.b() == 0) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " +
                            purchasesResult.b());
                }
                processQueryResult(purchasesResult);

            }
        });
    }

    /**
     * Sent as the receipt's "type" field; set it before launching a purchase, since handlePurchase
     * reads it when the update arrives.
     */
    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (billingClient != null && billingClient.b()) {
            billingClient.a();
            billingClient = null;
        }
    }

    public void setLoadingView(RelativeLayout loadingView) {
        this.loadingView = loadingView;
    }

    public void setPlan(PlanPrice plan) {
        this.plan = plan;
    }


    /**
     * When not connected, the task runs only after a setup answer of 0 and any other answer drops
     * it silently; each call made while disconnected starts its own setup.
     */
    private void runWhenConnected(Runnable executeWhenFinished) {
        if (connected) {
            executeWhenFinished.run();
        } else {
            startSetup(executeWhenFinished);
        }
    }

    /**
     * Called as the update callback and by processQueryResult with code 0. On 0 with a non-null
     * list, purchasedSkus is rebuilt and every purchase passing h() gets its own receipt post;
     * three purchases with two passing h() yield two SKUs and two SubscriptionTasks. A null list
     * leaves purchasedSkus as it was.
     */
    @Override
    public void a(int responseCode, List<i> purchases) {
        if (responseCode == 0) {
            if (purchases != null) {
                purchasedSkus.clear();
                for (i purchase : purchases) {
                    if (purchase.h()) {
                        purchasedSkus.add(purchase.g());
                        handlePurchase(purchase);
                    }
                }
            }
        } else if (responseCode == 1) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    /**
     * Start a purchase flow
     */
    public void purchaseSku(final String sku, final String type) {

        // A null old-SKU list makes this a plain purchase rather than a replacement.
        launchPurchaseFlow(sku, null, type);
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void launchPurchaseFlow(final String sku, final ArrayList<String> oldSku, final String type) {

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " +
                        (oldSku != null));
                e_2 purchaseParams = e_2.j()
                        .d(sku).e(type)
                        .a(oldSku)
                        .a();
                billingClient.a(activity, purchaseParams);
            }
        });
    }

    /**
     * Query sku details from Google Play
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final p listener) {

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                o.b_2 params = o.c();
                params.a(skuList).a(itemType);
                billingClient.a(params.a(),
                        new p() {
                            @Override
                            public void a(int responseCode,
                                                           List<n> skuDetailsList) {
                                listener.a(responseCode, skuDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * Consume the existing purchase with the given token.
     * <p>
     * This will allow that purchase to be made again. Consumption is done asynchronously.
     * The BillingListener implementation will receive a callback in onConsumeFinished.
     */
    public void consumePurchase(final String purchaseToken) {

        // The first call only creates the set, skipping the duplicate check since nothing is in it
        // yet.
        if (consumingTokens == null) {
            consumingTokens = new HashSet<>();
        } else if (consumingTokens.contains(purchaseToken)) {
            // Already consuming
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // Recorded before the request is issued, so a repeat call made while the first still waits
        // for a connection is skipped.
        consumingTokens.add(purchaseToken);

        // Generating Consume Response listener
        final f_2 onConsumeListener = new f_2() {
            @Override
            public void a(int responseCode, String purchaseToken) {
                listener.onConsumeFinished(purchaseToken, responseCode);
            }
        };

        // Run the request once the billing client is connected
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.a(purchaseToken, onConsumeListener);
            }
        });
    }


    /**
     * Uses the manager's current plan and type, not values tied to this purchase; a failure is
     * only logged.
     */
    private void handlePurchase(final i purchase) {

        try {
            sendReceipt(plan, purchase, purchaseType);
        } catch (Exception e) {
            GlobalFunctions.printException(e);
        }
    }


    private void processQueryResult(final i.a_2 purchasesResult) {

        // Stops when destroy has nulled the client or the in-app code is nonzero; otherwise
        // empties purchases and replays the list through the update callback as a code-0 update.
        if (billingClient == null
                || purchasesResult.b() != 0) {
            Log.w(TAG, "Billing client was null or result code (" + purchasesResult.b()
                    + ") was bad - quitting");
            return;
        }
        Log.d(TAG, "Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        purchases.clear();
        a(0, purchasesResult.a());

    }

    public boolean areSubscriptionsSupported2() {
        int responseCode = billingClient.a("subscriptions");
        if (responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    /**
     * Start a setup and listen to BillingClient status.
     *
     * @param onSuccess Callback to be executed when setup is done successfully.
     */
    public void startSetup(final Runnable onSuccess) {

        // On 0 the connected flag is set before onSuccess runs, so requests made inside onSuccess
        // go straight through; the response code is stored only after onSuccess returns, whatever
        // its value.
        billingClient.a(new d_2() {
            @Override
            public void a(int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == 0) {
                    connected = true;
                    if (onSuccess != null) {
                        onSuccess.run();
                    }

                }
                setupResponseCode = billingResponseCode;
            }

            @Override
            public void a() {
                // Only clears the flag; the next request through runWhenConnected starts a new
                // setup.
                connected = false;
            }
        });
    }


    /**
     * Builds a request of duration, packageID, type and a receipt holding the purchase's b() and
     * f() values, saves it to preferences, then posts it with a SubscriptionTask answered by a
     * ReceiptResultHandler that keeps everything needed to resend.
     */
    void sendReceipt(final PlanPrice plan, final i purchase, String purchaseType) {

        try {
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);

            // Purchase Data
            final JSONObject purchaseData = new JSONObject();
            purchaseData.put("data", purchase.b());
            purchaseData.put("signature", purchase.f());

            // Whole request Data
            final JSONObject purchaseReq = new JSONObject();
            purchaseReq.put("duration", plan.getDuration());
            purchaseReq.put("packageID", plan.getPackageId());
            purchaseReq.put("type", purchaseType);
            purchaseReq.put("receipt", purchaseData);

            // Saved before the post; onSubscriptionFailed in ReceiptResultHandler resets it to an
            // empty string.
            appPreferences.setPurchases(purchaseReq.toString());
            activeTask = new SubscriptionTask(activity, purchaseReq,
                    new ReceiptResultHandler(this, purchase, plan, purchaseType));
            activeTask.execute();
        } catch (Exception e) {
            // No handler was started, so the spinner shown above is hidden here.
            GlobalFunctions.printException(e);
            if (loadingView != null)
                loadingView.setVisibility(View.GONE);
        }
    }


    public interface ResultCallback {
        void onResult(int responseCode);
    }
}
