// Stand-in for Google Play services (com.google.android.gms), which is not served: the signed-in
// Google+ person (id and display name).
package com.google.android.gms.plus.model.people;

public class Person {
	private final String id;
	private final String displayName;

	/**
	 * Play services' Person is an interface instead.
	 */
	public Person(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
