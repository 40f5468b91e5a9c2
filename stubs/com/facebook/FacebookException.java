// Stand-in for the Facebook SDK's FacebookException (stubs/: the real SDK is not here).
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
