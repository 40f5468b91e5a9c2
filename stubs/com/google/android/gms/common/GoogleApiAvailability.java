// Stand-in for Play services' GoogleApiAvailability (stubs/: the real Play services library is not here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** Answers from whether the Play services package is installed on this device. */
public class GoogleApiAvailability {
	// ConnectionResult codes
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return isGooglePlayServicesAvailable(context, 0);
	}

	public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return SERVICE_MISSING;
		}
		return info.getLongVersionCode() < minApkVersion ? SERVICE_VERSION_UPDATE_REQUIRED : SUCCESS;
	}

	/** Nothing can be installed here: succeeds if available, else fails with the status code. */
	public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
		int code = isGooglePlayServicesAvailable(activity);
		return new Task<>(null, code == SUCCESS ? null : new ApiException(code, null));
	}
}
