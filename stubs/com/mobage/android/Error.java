// Stand-in for the Mobage SDK's Error (Mobage's sign-in service is not rebuilt here).
package com.mobage.android;

public class Error {
	private final int code;
	private final String description;

	public Error(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
