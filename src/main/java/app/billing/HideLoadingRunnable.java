/*
 * Hides the manager's loading view, if one is set; ReceiptResultHandler passes it to the token
 * refresh beside the retry.
 */
package app.billing;

import android.view.View;

class HideLoadingRunnable implements Runnable {
    final ReceiptResultHandler handler;

    HideLoadingRunnable(ReceiptResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (handler.billingManager.loadingView != null)
            handler.billingManager.loadingView.setVisibility(View.GONE);
    }
}
