/*
 * Runnable posted by BillingManager.ensureSetup. It sets the helper's debug mode from the build
 * type, then starts setup, with BillingSetupCallback handling the result.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

final class BillingSetupTask implements Runnable {
  final BillingManager manager;
  final ResponseHandler callback;

  BillingSetupTask(BillingManager manager, ResponseHandler callback) {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public void run() {
    manager.billingHelper.setDebugMode(SakashoSystem.isDebugBuild());
    manager.billingHelper.startSetup(new BillingSetupCallback(manager, callback));
  }
}
