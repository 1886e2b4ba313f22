// Stand-in for the Facebook SDK's Response: the local account's answer to one request.
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
