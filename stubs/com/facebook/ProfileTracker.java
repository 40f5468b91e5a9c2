// Stand-in for the Facebook SDK's ProfileTracker (stubs/: the real SDK is not here).
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
	private static final CopyOnWriteArrayList<ProfileTracker> TRACKING = new CopyOnWriteArrayList<>();

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void startTracking() {
		TRACKING.addIfAbsent(this);
	}

	public void stopTracking() {
		TRACKING.remove(this);
	}

	// Trackers that are tracking when the posted change runs hear it.
	static void post(Profile oldProfile, Profile newProfile) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (ProfileTracker tracker : TRACKING) {
				tracker.onCurrentProfileChanged(oldProfile, newProfile);
			}
		});
	}
}
