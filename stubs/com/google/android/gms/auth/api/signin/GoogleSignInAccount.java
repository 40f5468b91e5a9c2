// Stand-in for Play services' GoogleSignInAccount (stubs/: the real sign-in library and Google's servers are not here).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** A signed-in account; no server answers here, so id token, auth code and photo are null. */
public class GoogleSignInAccount {
	private final String id;
	private final String email;
	private final String displayName;
	private final String givenName;
	private final String familyName;

	public GoogleSignInAccount(String id, String email, String displayName, String givenName, String familyName) {
		this.id = id;
		this.email = email;
		this.displayName = displayName;
		this.givenName = givenName;
		this.familyName = familyName;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getIdToken() {
		return null;
	}

	public String getServerAuthCode() {
		return null;
	}

	public Uri getPhotoUrl() {
		return null;
	}
}
