// Stand-in for the Facebook SDK's AccessToken (stubs/: the real SDK and its servers are not here).
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class AccessToken {
	private static AccessToken current;

	private final String token;
	private final Set<String> permissions;
	private final Date expires;
	private final Date dataAccessExpirationTime;

	// Made by the stand-in LoginManager.
	public AccessToken(String token, Collection<String> permissions, Date expires, Date dataAccessExpirationTime) {
		this.token = token;
		this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
		this.expires = expires;
		this.dataAccessExpirationTime = dataAccessExpirationTime;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	// Used by the stand-in LoginManager; tracking AccessTokenTrackers hear the change (posted to the main looper).
	public static void setCurrentAccessToken(AccessToken token) {
		AccessToken old;
		synchronized (AccessToken.class) {
			old = current;
			current = token;
		}
		if (old != token) {
			AccessTokenTracker.post(old, token);
		}
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return Collections.emptySet();
	}

	public Set<String> getExpiredPermissions() {
		return Collections.emptySet();
	}

	public Date getDataAccessExpirationTime() {
		return dataAccessExpirationTime;
	}
}
