// Stand-in for the Easy Facebook SDK: the signed-in user's profile, as GraphApi.getMyAccountInfo()
// returns it. Fields are public so a test can build or change the profile; birthday is MM/dd/yyyy
// and link is "http://www.facebook.com/<username>".
package com.easy.facebook.android.data;

public class User {

	public String id;
	public String first_name;
	public String last_name;
	public String name;
	public String birthday;
	public String gender;
	public String email;
	public String link;
	public Place hometown;
	public String about;

	public String getId() {
		return id;
	}

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}

	public String getLink() {
		return link;
	}

	public Place getHometown() {
		return hometown;
	}

	public String getAbout() {
		return about;
	}
}
