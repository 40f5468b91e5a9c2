// Stand-in for the Play Install Referrer library's InstallReferrerClient (stubs/: the store app and the real library are not here).
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

/** No store app here: connecting answers SERVICE_UNAVAILABLE unless a test has set referrer details. */
public class InstallReferrerClient {
	public interface InstallReferrerResponse {
		int OK = 0;
		int SERVICE_UNAVAILABLE = 1;
		int FEATURE_NOT_SUPPORTED = 2;
	}

	public static final class Builder {
		Builder() {
		}

		public InstallReferrerClient build() {
			return new InstallReferrerClient();
		}
	}

	private static volatile ReferrerDetails testReferrer;

	private volatile ReferrerDetails connected;

	private InstallReferrerClient() {
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/** Test hook: the referrer details the next connections answer with; a null URL clears them. */
	public static void setTestReferrer(String referrerUrl, long clickTimestampSeconds, long installBeginTimestampSeconds) {
		testReferrer = referrerUrl == null ? null
				: new ReferrerDetails(referrerUrl, clickTimestampSeconds, installBeginTimestampSeconds);
	}

	/** The setup result is posted to the main thread. */
	public void startConnection(InstallReferrerStateListener listener) {
		ReferrerDetails details = testReferrer;
		new Handler(Looper.getMainLooper()).post(() -> {
			connected = details;
			listener.onInstallReferrerSetupFinished(details != null
					? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
		});
	}

	public ReferrerDetails getInstallReferrer() throws RemoteException {
		ReferrerDetails details = connected;
		if (details == null) {
			throw new RemoteException("Install referrer service not connected");
		}
		return details;
	}

	public void endConnection() {
		connected = null;
	}
}
