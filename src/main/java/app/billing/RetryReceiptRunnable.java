/*
 * Resends the handler's receipt after a token refresh, first setting awaitingAuth so a second
 * UnAuthorized answer ends at the session-expired screen.
 */
package app.billing;

class RetryReceiptRunnable implements Runnable {
    final ReceiptResultHandler handler;

    RetryReceiptRunnable(ReceiptResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.billingManager.awaitingAuth = true;
        handler.billingManager.sendReceipt(handler.plan, handler.purchase, handler.type);
    }
}
