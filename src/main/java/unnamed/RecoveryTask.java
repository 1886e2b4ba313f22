package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Recovers one local record, one store purchase, or a record with its purchase. Each task is built
 * with the one built before it and runs that one when it is done, so running the last task built
 * runs them all; the first one built then reports every task to the listener.
 *
 * A record with its purchase is closed at the game server as a restored purchase. A record the
 * store holds no purchase for was never paid: the game server is told it is cancelled (state 0)
 * and the record removed, which is reported as PURCHASING_CANCELLED. A purchase without a record
 * is left alone. In abort mode nothing is changed: a record with its purchase only counts as
 * recoverable.
 */
public final class RecoveryTask implements Runnable {
	public interface RecoveryListener {
		void onRecoveryFinished(List<RecoveryTask> recoveryTasks);
	}

	private final BillingHelper helper;
	private final boolean abortMode;
	private final BillingHelper.TransactionRecord transaction;
	private final Purchase purchase;
	private final RecoveryListener listener;
	private final RecoveryTask previous;
	private final List<RecoveryTask> tasks;
	private boolean succeeded;
	private String responseJson;
	private String errorCode;

	public RecoveryTask(final BillingHelper helper, final boolean abortMode,
			final BillingHelper.TransactionRecord transaction, final Purchase purchase,
			final RecoveryListener listener, final RecoveryTask previous) {
		this.helper = helper;
		this.abortMode = abortMode;
		this.transaction = transaction;
		this.purchase = purchase;
		this.listener = listener;
		this.previous = previous;
		this.tasks = previous == null ? new ArrayList<RecoveryTask>() : previous.tasks;
		this.tasks.add(this);
	}

	public BillingHelper.TransactionRecord getTransaction() {
		return transaction;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public String getResponseJson() {
		return responseJson;
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public void run() {
		if (transaction == null) {
			next();
		} else if (purchase == null) {
			errorCode = ApiError.PURCHASING_CANCELLED.getMessage();
			if (abortMode) {
				next();
				return;
			}
			PurchaseFlow.updateTransaction(helper, transaction.productId, transaction.transactionId, 0,
					new BillingHelper.UpdateCallback() {
						@Override
						public void onUpdated(final boolean success) {
							if (success) {
								BillingHelper.removeTransaction(transaction.productId);
							}
							next();
						}
					});
		} else if (abortMode) {
			succeeded = true;
			responseJson = "{}";
			next();
		} else {
			PurchaseFlow.closeTransaction(helper, transaction.productId, transaction.transactionId,
					transaction.price, transaction.priceAmountMicros, transaction.priceCurrencyCode, purchase, true,
					new ResponseHandler() {
						@Override
						public void onSuccess(final byte[] response) {
							succeeded = true;
							responseJson = Utf8Codec.decodeUtf8(response);
							next();
						}

						@Override
						public void onFailure(final int httpStatus, final String code, final byte[] body) {
							errorCode = ResponseBuilder.resolveErrorCode(code, body);
							next();
						}

						@Override
						public int getRetryCount() {
							return 0;
						}
					});
		}
	}

	private void next() {
		if (previous != null) {
			previous.run();
		} else {
			listener.onRecoveryFinished(tasks);
		}
	}
}
