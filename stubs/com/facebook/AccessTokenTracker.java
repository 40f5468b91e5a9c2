// Stand-in for the Facebook SDK's AccessTokenTracker (stubs/: the real SDK is not here).
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
	private static final CopyOnWriteArrayList<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public boolean isTracking() {
		return TRACKING.contains(this);
	}

	public void startTracking() {
		TRACKING.addIfAbsent(this);
	}

	public void stopTracking() {
		TRACKING.remove(this);
	}

	// Trackers that are tracking when the posted change runs hear it.
	static void post(AccessToken oldToken, AccessToken newToken) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (AccessTokenTracker tracker : TRACKING) {
				tracker.onCurrentAccessTokenChanged(oldToken, newToken);
			}
		});
	}
}
