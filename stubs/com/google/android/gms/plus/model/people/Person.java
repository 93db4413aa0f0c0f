// Stand-in for Google Play services: the signed-in person.
package com.google.android.gms.plus.model.people;

public class Person {
	private String displayName;

	/**
	 * Google Play services' Person is an interface; this stub is constructed directly.
	 */
	public Person(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
