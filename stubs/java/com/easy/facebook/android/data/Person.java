// Stand-in for the Easy Facebook SDK: a friend in the signed-in user's friend list.
package com.easy.facebook.android.data;

public class Person {

	private final String id;
	private final String name;

	public Person(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
