package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PurchaseFlow;

/**
 * The screen a store purchase runs in. It takes over the purchase PurchaseFlow started, and hands
 * the store's answer back to it.
 */
public class SakashoIabPurchasingActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (PurchaseFlow.tryAcquireRecovery()) {
      PurchaseFlow.continuePurchaseFlow(this);
    } else {
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!PurchaseFlow.handlePurchasingResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
