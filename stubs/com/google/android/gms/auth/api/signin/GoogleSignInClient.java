// Stand-in for Play services' GoogleSignInClient (stubs/: the real sign-in library and Google's servers are not here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	GoogleSignInClient() {
	}

	/** The intent the activity starts for result; its result is read by GoogleSignIn.getSignedInAccountFromIntent. */
	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
	}

	/** Succeeds with the remembered account, else fails with SIGN_IN_REQUIRED. */
	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.lastAccount;
		if (account != null) {
			return new Task<>(account, null);
		}
		return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, null));
	}

	/** Forgets the remembered account. */
	public Task<Void> signOut() {
		GoogleSignIn.lastAccount = null;
		return new Task<>(null, null);
	}
}
