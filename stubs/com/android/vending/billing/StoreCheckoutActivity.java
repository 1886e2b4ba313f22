// Part of the store stand-in: its buy screen, which answers at once, as StoreBillingService says.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StoreCheckoutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		try {
			setResult(StoreBillingService.checkout(getPackageName(), getIntent().getStringExtra("sku"),
					getIntent().getStringExtra("payload"), result), result);
		} catch (Exception e) {
			setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 6));
		}
		finish();
	}
}
