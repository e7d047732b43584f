// Stand-in for the Easy Facebook SDK: a named place, such as a user's hometown.
package com.easy.facebook.android.data;

public class Place {

	private final String name;

	public Place(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
