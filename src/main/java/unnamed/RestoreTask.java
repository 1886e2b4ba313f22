/*
 * Runnable posted after the product listing in fetchPurchasesInternal succeeds. It starts purchase
 * recovery on the shared helper with the fresh flag.
 */
package unnamed;

final class RestoreTask implements Runnable {
  final boolean fresh;
  final ResponseHandler callback;

  RestoreTask(boolean fresh, ResponseHandler callback) {
    this.fresh = fresh;
    this.callback = callback;
  }

  @Override
  public void run() {
    PurchaseFlow.startRecovery(
        BillingManager.instance.billingHelper,
        fresh, callback);
  }
}
