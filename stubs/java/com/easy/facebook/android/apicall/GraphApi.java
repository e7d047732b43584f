// Stand-in for the Easy Facebook SDK: GraphApi answers from a fixed test account held in statics
// instead of calling Facebook. A test sets signedIn and friends, and reads the statuses posted
// through setStatus from posts.
package com.easy.facebook.android.apicall;

import com.easy.facebook.android.data.Person;
import com.easy.facebook.android.data.Place;
import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.Facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphApi {

	/** The profile getMyAccountInfo() returns. */
	public static volatile User signedIn = defaultUser();

	/** The friends getAllFriends() returns; a test changes it with clear() and add(). */
	public static final List<Person> friends = Collections.synchronizedList(defaultFriends());

	/** Every status posted through setStatus, oldest first. */
	public static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

	/** One status posted through setStatus. */
	public static class Post {
		public final String accessToken;
		public final String message;
		public final String picture;
		public final String link;
		public final String caption;
		public final String description;
		public final String name;

		Post(String accessToken, String message, String picture, String link, String caption,
				String description, String name) {
			this.accessToken = accessToken;
			this.message = message;
			this.picture = picture;
			this.link = link;
			this.caption = caption;
			this.description = description;
			this.name = name;
		}
	}

	private final Facebook facebook;

	public GraphApi(Facebook facebook) {
		this.facebook = facebook;
	}

	public User getMyAccountInfo() {
		return signedIn;
	}

	public List<Person> getAllFriends() {
		synchronized (friends) {
			return new ArrayList<Person>(friends);
		}
	}

	public void setStatus(String message, String picture, String link, String caption,
			String description, String name) {
		posts.add(new Post(facebook.getAccessToken(), message, picture, link, caption, description, name));
	}

	private static User defaultUser() {
		User user = new User();
		user.id = "100000000000001";
		user.first_name = "Jan";
		user.last_name = "Kowalski";
		user.name = "Jan Kowalski";
		user.birthday = "05/17/1990";
		user.gender = "male";
		user.email = "jan.kowalski@example.com";
		user.link = "http://www.facebook.com/jan.kowalski";
		user.hometown = new Place("Warszawa");
		user.about = "";
		return user;
	}

	private static List<Person> defaultFriends() {
		List<Person> list = new ArrayList<Person>();
		list.add(new Person("100000000000002", "Anna Nowak"));
		list.add(new Person("100000000000003", "Piotr Wisniewski"));
		return list;
	}
}
