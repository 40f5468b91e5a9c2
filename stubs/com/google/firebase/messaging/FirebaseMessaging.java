// Stand-in for Firebase's FirebaseMessaging (stubs/: the real Firebase SDK and its servers are not here).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps the subscribed topics locally. */
public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final Set<String> topics = new LinkedHashSet<>();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public synchronized Task<Void> subscribeToTopic(String topic) {
		topics.add(topic);
		return new Task<>(null, null);
	}

	public synchronized Task<Void> unsubscribeFromTopic(String topic) {
		topics.remove(topic);
		return new Task<>(null, null);
	}

	/** Test hook: a read-only copy of the subscribed topics. */
	public synchronized Set<String> getSubscribedTopics() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
	}
}
