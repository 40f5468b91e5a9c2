// Stand-in for the Facebook SDK's LoginResult (stubs/: the real SDK is not here).
package com.facebook.login;

import com.facebook.AccessToken;
import java.util.Collections;
import java.util.Set;

public class LoginResult {
	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	// Every asked permission is granted in the stand-in.
	public Set<String> getRecentlyGrantedPermissions() {
		return accessToken.getPermissions();
	}

	public Set<String> getRecentlyDeniedPermissions() {
		return Collections.emptySet();
	}
}
