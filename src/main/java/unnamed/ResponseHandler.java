/*
 * Callback receiving either the success body or the failure status, code and body.
 */
package unnamed;

public interface ResponseHandler {
	void onSuccess(final byte[] response);

	void onFailure(final int httpStatus, final String errorCode, final byte[] errorResponse);

	int getRetryCount();
}
