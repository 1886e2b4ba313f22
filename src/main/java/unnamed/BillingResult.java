package unnamed;

/**
 * Represents the result of an in-app billing operation.
 * A result is a combination of a response code and a message (string)
 * that conveys information about the reason.
 */
public final class BillingResult {

	public int responseCode;
	String message;
	
	public BillingResult(int responseCode, String message) {
		this.responseCode = responseCode;
		// A null or blank message falls back to the text for responseCode alone. Otherwise that
		// text is appended in parentheses.
		if (message == null || message.trim().length() == 0) {
            this.message = BillingListeners.getResponseMessage(responseCode);
		}
		else {
			this.message = message + " (response: " + BillingListeners.getResponseMessage(responseCode) + ")";
		}
	}
	/**
	 * Only response code 0 counts as success.
	 */
	public final boolean isSuccess() {
		return responseCode == 0;
	}
	public final boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public final String toString() {
		return "IabResult: " + message;
	}
}
