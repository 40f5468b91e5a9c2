// Stand-in for the Facebook SDK's FacebookRequestError (stubs/: the Graph API servers are not here).
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final int subErrorCode;
	private final String errorType;
	private final String errorMessage;

	FacebookRequestError(int errorCode, int subErrorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.subErrorCode = subErrorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getSubErrorCode() {
		return subErrorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
