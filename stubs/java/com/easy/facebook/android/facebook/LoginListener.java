// Stand-in for the Easy Facebook SDK: callbacks FBLoginManager makes on the activity that owns it.
package com.easy.facebook.android.facebook;

public interface LoginListener {

	void loginSuccess(Facebook facebook);

	void loginFail();

	void logoutSuccess();
}
