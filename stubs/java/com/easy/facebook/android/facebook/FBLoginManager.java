// Stand-in for the Easy Facebook SDK: FBLoginManager signs in at once, without a login screen.
// login() makes a new session token, saves it and calls the activity's
// LoginListener.loginSuccess(Facebook) before returning; loadFacebook() does the same with the
// saved token. The activity passed in must implement LoginListener.
package com.easy.facebook.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.UUID;

public class FBLoginManager {

	private static final String PREFS = "fb_standin";
	private static final String KEY_TOKEN = "access_token";

	private final Activity activity;
	private final LoginListener listener;

	/** The layout, app id and permissions are accepted for the callers; the stand-in ignores them. */
	public FBLoginManager(Activity activity, int layout, String appId, String[] permissions) {
		this.activity = activity;
		this.listener = (LoginListener) activity;
	}

	public boolean existsSavedFacebook() {
		return prefs().getString(KEY_TOKEN, null) != null;
	}

	/** Signs in with the saved token, or fails if there is none. */
	public void loadFacebook() {
		String token = prefs().getString(KEY_TOKEN, null);
		if (token == null) {
			listener.loginFail();
		} else {
			listener.loginSuccess(new Facebook(token));
		}
	}

	/** Signs in at once with a new token. */
	public void login() {
		String token = "token-" + UUID.randomUUID();
		prefs().edit().putString(KEY_TOKEN, token).commit();
		listener.loginSuccess(new Facebook(token));
	}

	/**
	 * Finishes a sign-in whose result came back to the activity: the "access_token" extra of data
	 * is saved and reported as a success; no data or no token is reported as a failure.
	 */
	public void loginSuccess(Intent data) {
		String token = data == null ? null : data.getStringExtra(KEY_TOKEN);
		if (token == null) {
			listener.loginFail();
		} else {
			prefs().edit().putString(KEY_TOKEN, token).commit();
			listener.loginSuccess(new Facebook(token));
		}
	}

	public void displayToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}
}
