// Stand-in for Firebase's RemoteMessage (stubs/: the real Firebase SDK is not here).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A message carrying a data map. */
public class RemoteMessage {
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = Collections.unmodifiableMap(new HashMap<>(data));
	}

	public Map<String, String> getData() {
		return data;
	}
}
