// Stand-in for Play services' ApiException (stubs/: the real Play services library is not here).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	private final int statusCode;

	/** The message reads "statusCode: message", e.g. "12501: ". */
	public ApiException(int statusCode, String message) {
		super(statusCode + ": " + (message == null ? "" : message));
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
