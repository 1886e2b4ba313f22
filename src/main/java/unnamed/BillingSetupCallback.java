/*
 * On a successful setup result, marks the shared BillingManager as initialized, so later
 * ensureSetup calls answer at once, and sends empty JSON to the optional callback. Otherwise it
 * reports STORE_SERVER_ERROR with the result text.
 */
package unnamed;

final class BillingSetupCallback implements BillingListeners.BillingSetupListener {
  final BillingManager manager;
  final ResponseHandler callback;

  BillingSetupCallback(BillingManager manager, ResponseHandler callback) {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public void onSetupFinished(BillingResult result) {
    if (result.isSuccess()) {
      manager.initialized = true;
      if (callback != null) {
        callback.onSuccess(Utf8Codec.EMPTY_JSON);
      }
    } else {
      // Don't proceed since we have no iab available at the moment.
      ErrorSender.sendErrorCode(
          callback, ApiError.STORE_SERVER_ERROR, "Failed to setup IAB: " + result);
    }
  }
}
