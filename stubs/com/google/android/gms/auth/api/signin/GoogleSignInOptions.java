// Stand-in for Play services' GoogleSignInOptions (stubs/: the real sign-in library is not here).
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only the email flag and ID-token client id; the real options also carry requested scopes.
 */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

	final boolean email;
	final String idTokenClientId;

	private GoogleSignInOptions(boolean email, String idTokenClientId) {
		this.email = email;
		this.idTokenClientId = idTokenClientId;
	}

	public static final class Builder {
		private boolean email;
		private String idTokenClientId;

		public Builder(GoogleSignInOptions options) {
			email = options.email;
			idTokenClientId = options.idTokenClientId;
		}

		public Builder requestEmail() {
			email = true;
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			idTokenClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(email, idTokenClientId);
		}
	}
}
