// Stand-in for the Facebook SDK's bolts AppLinks (stubs/: the real SDK is not here).
package com.facebook.bolts;

import android.content.Intent;
import android.os.Bundle;

public class AppLinks {
	public static Bundle getAppLinkData(Intent intent) {
		return intent == null ? null : intent.getBundleExtra("al_applink_data");
	}
}
