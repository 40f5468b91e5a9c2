// Stand-in for the Facebook SDK's Profile (stubs/: the real SDK and its servers are not here).
package com.facebook;

public class Profile {
	private static Profile current;

	private final String id;
	private final String firstName;
	private final String middleName;
	private final String lastName;
	private final String name;

	// Made by the stand-in LoginManager.
	public Profile(String id, String firstName, String middleName, String lastName, String name) {
		this.id = id;
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.name = name;
	}

	public static synchronized Profile getCurrentProfile() {
		return current;
	}

	// Tracking ProfileTrackers hear a change (posted to the main looper); setting the same profile again is no change.
	public static void setCurrentProfile(Profile profile) {
		Profile old;
		synchronized (Profile.class) {
			old = current;
			current = profile;
		}
		if (old != profile) {
			ProfileTracker.post(old, profile);
		}
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getName() {
		return name;
	}
}
