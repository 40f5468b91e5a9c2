// Stand-in for the Facebook SDK's CallbackManager (stubs/: no Facebook activity runs here; a cancelled
// result of the login's request code reaches the login callback that LoginButton registered).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new StandIn();
		}
	}

	class StandIn implements CallbackManager {
		private static final int LOGIN_REQUEST_CODE = 64206;
		private FacebookCallback<?> loginCallback;

		public void registerLoginCallback(FacebookCallback<?> callback) {
			loginCallback = callback;
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED && loginCallback != null) {
				loginCallback.onCancel();
				return true;
			}
			return false;
		}
	}
}
