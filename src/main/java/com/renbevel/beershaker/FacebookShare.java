/*
 * Posts a status update to the user's Facebook feed announcing the prize stored in the application
 * state. onCreate loads a saved session or starts a login, and onActivityResult hands the login
 * result to the login manager. loginSuccess then shows a progress dialog and runs GetDataAsync,
 * which builds the message and posts it in the background. onPostExecute dismisses the dialog and
 * closes the activity. A failure while building or posting is only printed, and the activity still
 * closes.
 */
package com.renbevel.beershaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;

public class FacebookShare extends Activity implements LoginListener {
	Facebook fb;
	BeerShakerApp appState;
	private FBLoginManager fbManager;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = (BeerShakerApp)this.getApplication();
		shareFacebook();
	}

	public void shareFacebook() {
		String[] permissions = { "user_status", "user_hometown", "offline_access", "publish_stream", "user_location", "user_birthday", "user_interests", "user_about_me" };
		fbManager = new FBLoginManager(this, R.layout.beershaker_background, "YOUR_FACEBOOK_APP_ID", permissions);
		if (fbManager.existsSavedFacebook()) {
			fbManager.loadFacebook();
		} else {
			fbManager.login();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		fbManager.loginSuccess(data);
	}

	/**
	 * Only a toast is shown; no application state is reset here.
	 */
	public void loginFail() {
		fbManager.displayToast("Login failed!");
	}

	public void logoutSuccess() {
		fbManager.displayToast("Logout success!");
	}

	public void loginSuccess(Facebook facebook) {
		fb = facebook;
		progressDialog = ProgressDialog.show(this, "", "");
		new GetDataAsync().execute();
	}

	protected class GetDataAsync extends AsyncTask<Void, Void, Void> {	
		@Override
		protected Void doInBackground(Void... params) {
			GraphApi graphApi = new GraphApi(fb);
			try {
				// The message joins the full name, a gendered verb form (the feminine form only
				// when userGender is exactly "female"), the prize category, and the club name
				// found by looking up userPrize.clubId in clubList.
				String message = appState.userFirstName + " " + appState.userLastName;
				if (appState.userGender.equals("female")){
					message += " wygrała ";
				} else {
					message += " wygrał ";
				}
				message += "dziś " + appState.userPrize.category + " w klubie " + 
						appState.clubList[appState.getClubIndexById(appState.userPrize.clubId)].name + " dzięki aplikacji BeerShaker";
				String urlPicture = getResources().getString(R.string.URL_logoForFacebookShare);
				String urlAction = getResources().getString(R.string.URL_beerShaker);
				graphApi.setStatus(message, urlPicture, urlAction, "drinkapp.example", urlAction, "BeerShaker");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This runs after the background post whether it succeeded or threw, so the screen
			// always closes once GetDataAsync ends.
			progressDialog.dismiss();
			FacebookShare.this.finish();
			super.onPostExecute(result);
		}
	}
}
