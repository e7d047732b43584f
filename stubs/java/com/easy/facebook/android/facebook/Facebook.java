// Stand-in for the Easy Facebook SDK: a signed-in session, holding its access token.
package com.easy.facebook.android.facebook;

public class Facebook {

	private final String accessToken;

	public Facebook(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
