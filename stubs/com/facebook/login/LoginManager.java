// Stand-in for the Facebook SDK's LoginManager (stubs/: no Facebook servers; it signs in a local stand-in account).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private static final long DAYS_90 = 90L * 24 * 60 * 60 * 1000;

	private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new ConcurrentHashMap<>();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	// Used by the stand-in LoginButton: on the main looper the new token becomes current, the callback
	// (if any) gets onSuccess, then the stand-in profile becomes current. Trackers hear both changes.
	public void logInStandInAccount(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			Date in90Days = new Date(System.currentTimeMillis() + DAYS_90);
			AccessToken token = new AccessToken("standin-" + UUID.randomUUID().toString().replace("-", ""),
					permissions, in90Days, in90Days);
			AccessToken.setCurrentAccessToken(token);
			if (callback != null) {
				callback.onSuccess(new LoginResult(token));
			}
			Profile.setCurrentProfile(new Profile("100000000000001", "Stand-in", null, "User", "Stand-in User"));
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbacks.put(callbackManager, callback);
	}

	public void unregisterCallback(CallbackManager callbackManager) {
		callbacks.remove(callbackManager);
	}

	// On the main looper: the current token is replaced by one whose data access runs 90 more days,
	// and the registered callbacks hear it (onError when there is no valid token).
	public void reauthorizeDataAccess(Activity activity) {
		new Handler(Looper.getMainLooper()).post(() -> {
			AccessToken old = AccessToken.getCurrentAccessToken();
			AccessToken renewed = null;
			if (old != null && !old.isExpired()) {
				renewed = new AccessToken(old.getToken(), old.getPermissions(), new Date(System.currentTimeMillis() + DAYS_90),
						new Date(System.currentTimeMillis() + DAYS_90));
				AccessToken.setCurrentAccessToken(renewed);
			}
			for (FacebookCallback<LoginResult> callback : new ArrayList<>(callbacks.values())) {
				if (renewed != null) {
					callback.onSuccess(new LoginResult(renewed));
				} else {
					callback.onError(new FacebookException("No current Facebook access token to reauthorize"));
				}
			}
		});
	}
}
