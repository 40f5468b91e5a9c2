// Stand-in for Play services' GoogleSignIn (stubs/: the real sign-in library and Google's servers are not here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
	private static final String EXTRA_ACCOUNT = "googleSignInAccount";
	private static final String EXTRA_STATUS = "googleSignInStatus";

	/** The last account signed in through a sign-in result (process-wide). */
	static volatile GoogleSignInAccount lastAccount;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return lastAccount;
	}

	/** Reads a sign-in result: the account (then remembered), else the code it carries, else SIGN_IN_CANCELLED. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		Bundle b = data == null ? null : data.getBundleExtra(EXTRA_ACCOUNT);
		if (b != null) {
			GoogleSignInAccount account = new GoogleSignInAccount(b.getString("id"), b.getString("email"),
					b.getString("displayName"), b.getString("givenName"), b.getString("familyName"));
			lastAccount = account;
			return new Task<>(account, null);
		}
		int code = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
				: data.getIntExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
		return new Task<>(null, new ApiException(code, null));
	}

	/** Test hook: the result intent of a successful sign-in with this account. */
	public static Intent newSignInResultIntent(GoogleSignInAccount account) {
		Bundle b = new Bundle();
		b.putString("id", account.getId());
		b.putString("email", account.getEmail());
		b.putString("displayName", account.getDisplayName());
		b.putString("givenName", account.getGivenName());
		b.putString("familyName", account.getFamilyName());
		return new Intent().putExtra(EXTRA_ACCOUNT, b);
	}

	/** Test hook: the result intent of a sign-in that ended with this status code and no account. */
	public static Intent newSignInErrorIntent(int statusCode) {
		return new Intent().putExtra(EXTRA_STATUS, statusCode);
	}
}
