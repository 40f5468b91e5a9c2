// Stand-in for Firebase's FirebaseMessagingService (stubs/: the real Firebase SDK and its servers are not here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A plain Service with the two callbacks; nothing delivers messages here except tests calling them. */
public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
