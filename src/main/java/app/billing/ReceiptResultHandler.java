/*
 * Receives the server's answer to one receipt post from BillingManager.sendReceipt and keeps the
 * purchase, plan and type so the same receipt can be resent. onSubscriptionFailed records the
 * purchase and notifies the listener. An UnAuthorized error starts one token refresh that resends
 * through RetryReceiptRunnable, and a repeat while awaitingAuth is set shows the session-expired
 * screen. Other errors hide the spinner and broadcast a message.
 */
package app.billing;

import android.content.Intent;
import android.view.View;

import app.common.AppUtils;
import app.model.PlanPrice;
import app.net.task.SubscriptionTask;

import com.android.billingclient.api.i;
import com.obnozo.wanasa.R;

class ReceiptResultHandler implements SubscriptionTask.SubscriptionListener {
    final BillingManager billingManager;
    final i purchase;
    final PlanPrice plan;
    final String type;

    ReceiptResultHandler(BillingManager billingManager, i purchase, PlanPrice plan, String type) {
        this.billingManager = billingManager;
        this.purchase = purchase;
        this.plan = plan;
        this.type = type;
    }

    @Override
    public void onSubscriptionFailed() {
        billingManager.awaitingAuth = false;
        if (billingManager.loadingView != null)
            billingManager.loadingView.setVisibility(View.GONE);
        // receipt accepted: keep the purchase and clear the pending receipt from shared prefs
        billingManager.purchases.add(purchase);
        billingManager.appPreferences.setPurchases("");
        // Passes the whole accumulated list, so the listener sees every purchase recorded so far,
        // not just this one.
        billingManager.listener.onPurchasesUpdated2(billingManager.purchases);
    }

    @Override
    public void onSubscriptionError(String s) {

        if (billingManager.activity != null) {
            if (s.equals("UnAuthorized")) {
                // True only when this answer came from a resend after a refresh.
                if (billingManager.awaitingAuth) {

                    if (billingManager.loadingView != null)
                        billingManager.loadingView.setVisibility(View.GONE);

                    // force user to login ( already trying to refresh his token, but facing this error again)
                    AppUtils.showSessionExpired(billingManager.activity);
                } else {
                    AppUtils.refreshToken(billingManager.activity, new RetryReceiptRunnable(this), new HideLoadingRunnable(this), true);
                }
            } else {
                billingManager.awaitingAuth = false;
                if (billingManager.loadingView != null)
                    billingManager.loadingView.setVisibility(View.GONE);

                // An empty message falls back to the generic error string, and "no_internet" is
                // not broadcast at all.
                if (s.isEmpty())
                    billingManager.activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle",
                            billingManager.activity.getString(R.string.message_error_occured)));
                else if (!s.equals("no_internet"))
                    billingManager.activity.sendBroadcast(new Intent("show_info_msg_broadcast").putExtra("msg_bundle", s));
            }
        }
    }
}
