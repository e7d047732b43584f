/*
 * Logs the user in to Facebook, gathers their profile and friends on a background thread, then
 * sends a login request to the app's server and routes the user by the reply. onCreate starts the
 * login, and onActivityResult hands the login result to the login manager. Through the
 * LoginListener callbacks, loginSuccess starts GetDataAsync, whose onPostExecute calls
 * ServerTransfer.facebookLogin; the server's JSON reply arrives in the listener registered by
 * setServerListener. Profile fields are written into the shared application object in the
 * background and read back on the UI thread, and the reply's API key, token, city and any prize
 * are stored there too.
 */
package com.renbevel.beershaker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.Person;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;
import com.renbevel.beershaker.activities.RegisterFacebookActivity;
import com.renbevel.beershaker.activities.StartingLogoActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnect extends SherlockActivity implements LoginListener {
	Facebook fb;
	BeerShakerApp appState;
	private FBLoginManager fbManager;
	private ServerTransfer serverTransfer;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before the layout is inflated so the views pick it up.
		setTheme(R.style.Theme_beer_style);
		getSupportActionBar().hide();
		setContentView(R.layout.facebook);
		super.onCreate(savedInstanceState);
		appState = (BeerShakerApp) getApplication();
		serverTransfer = new ServerTransfer();
		// The reply listener is registered before login begins, so the later facebookLogin call
		// already has a handler.
		setServerListener();
		shareFacebook();
	}

	/**
	 * Reuses a saved Facebook session when one exists; otherwise starts an interactive login with
	 * the listed permissions.
	 */
	public void shareFacebook() {
		String[] permissions = { "user_status", "user_hometown", "offline_access", "publish_stream", "user_location", "user_birthday", "user_interests", "user_about_me" };
		fbManager = new FBLoginManager(this, R.layout.facebook, "YOUR_FACEBOOK_APP_ID", permissions);
		if (fbManager.existsSavedFacebook()) {
			fbManager.loadFacebook();
		} else {
			fbManager.login();
		}
	}

	private void setServerListener() {
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {
			@Override
			public void onReceive(JSONObject receivedJSON) {
				if (receivedJSON != null){
					String receivedTAG = "";
					String facebookLoginTAG = getResources().getString(R.string.TAG_facebookLogin);
					try{
						// A reply without a TAG falls through the catch and keeps the default
						// value.
						receivedTAG = receivedJSON.getString("TAG");
					} catch(JSONException e) {}
					
					//Facebook Login
					if (receivedTAG.equals(facebookLoginTAG)){
						try{
							// Status picks the branch: 0 shows the bad-login alert, 1 stores the
							// session and opens the home screen, 2 opens Facebook registration,
							// and other values are ignored.
							int status = receivedJSON.getInt("Status");
							if (status == 0){
								progressDialog.dismiss();
								showBadFacebookLoginAlert();
							} else if (status == 1) {
								progressDialog.dismiss();
								appState = (BeerShakerApp) getApplication();
								// A missing ApiKey, City or Token throws JSONException, caught
								// below, which skips navigation and leaves this activity open.
								appState.apiKey  = receivedJSON.getString("ApiKey");
								appState.city = receivedJSON.getString("City");		
								appState.token = receivedJSON.getString("Token");			
								appState.savePrefs();
								// When PrizeStatus is 1, the reply also carries an active prize,
								// which is copied into userPrize, saved, and announced with a
								// local WidgetPrizeUpdate broadcast delivered within the app.
								if (receivedJSON.getInt("PrizeStatus") == 1){
									appState.userPrize.clubId = receivedJSON.getInt("ClubId");
									appState.userPrize.pass = receivedJSON.getString("Password");
									appState.userPrize.category = receivedJSON.getString("Category");
									appState.userPrize.prizeString = receivedJSON.getString("PrizeString");
									appState.userPrize.date = receivedJSON.getString("Date");
									appState.userPrize.status = "Active";
									appState.prizeStatus = "Active";
									appState.savePrefs();
									appState.saveUserPrize(appState.userPrize);	
									Intent intent = new Intent("WidgetPrizeUpdate");
									LocalBroadcastManager.getInstance(FacebookConnect.this).sendBroadcast(intent);
								}
								Intent intent = new Intent(FacebookConnect.this, UserHomeActivity.class);
								startActivity(intent);
								// Finishing removes this screen so back navigation does not return
								// to the login flow.
								finish();
							} else if (status == 2){
								Intent intent = new Intent(FacebookConnect.this, RegisterFacebookActivity.class);
								startActivity(intent);
								finish();
							}
						}catch(JSONException e) {}
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent is treated as a failed or cancelled login: a toast is shown and the
		// activity closes.
		if (data == null){
			Toast.makeText(this, R.string.FacebookProblem, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (fbManager != null) {
				fbManager.loginSuccess(data);
			} else {
				// If no manager is set, one is built with the same permissions and any saved
				// session is loaded before the result is passed on.
				String[] permissions = { "user_status", "user_hometown", "offline_access", "publish_stream", "user_location", "user_birthday", "user_interests", "user_about_me" };
				fbManager = new FBLoginManager(this, R.layout.facebook, "YOUR_FACEBOOK_APP_ID", permissions);
				if (fbManager.existsSavedFacebook()) {
					fbManager.loadFacebook();
				}
				fbManager.loginSuccess(data);
			}
		}
	}

	/**
	 * A failed login wipes the local registration data and returns to the start screen.
	 */
	public void loginFail() {
		fbManager.displayToast("Login failed!");
		appState.registered = false;
		appState.clearApplicationData();
		Intent intent = new Intent(this, StartingLogoActivity.class);
		finish();
		startActivity(intent);
	}

	public void logoutSuccess() {
		fbManager.displayToast("Logout success!");
	}

	/**
	 * Keeps the session for GetDataAsync and shows a progress dialog, which the server reply
	 * listener dismisses for status 0 or 1.
	 */
	public void loginSuccess(Facebook facebook) {
		fb = facebook;
		String progressString = getResources().getString(R.string.activity_register_facebook_downloading);
		progressDialog = ProgressDialog.show(this, "", progressString);
		new GetDataAsync().execute();
	}

	/**
	 * The profile is fetched in doInBackground, and onPostExecute, which runs on the UI thread
	 * after the fetch, posts it to the server.
	 */
	protected class GetDataAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			GraphApi graphApi = new GraphApi(fb);
			try {
				// Any exception stops the remaining fetches and leaves later fields unchanged, but
				// onPostExecute still sends the login.
				appState.fbAccessToken = fb.getAccessToken();
				appState.fbId = graphApi.getMyAccountInfo().getId();
				appState.fbPictureLink = "https://graph.facebook.com/" + appState.fbId + "/picture?type=large";
				String link = graphApi.getMyAccountInfo().getLink();
				// The user name is the last path segment of the profile link, so a link ending in
				// /some.user gives some.user; with no slash, lastIndexOf returns -1 and the whole
				// link is kept.
				appState.userName = link.substring(link.lastIndexOf('/')+1);
				appState.userFirstName = graphApi.getMyAccountInfo().getFirst_name();
				appState.userLastName = graphApi.getMyAccountInfo().getLast_name();
				appState.userDateOfBirth = graphApi.getMyAccountInfo().getBirthday();
				appState.userGender = graphApi.getMyAccountInfo().getGender();
				appState.fbLocation = graphApi.getMyAccountInfo().getHometown().getName();
				appState.fbAbout = graphApi.getMyAccountInfo().getAbout();
				List<Person> friendList = graphApi.getAllFriends();
				StringBuilder friendIds = new StringBuilder();
				StringBuilder friendNames = new StringBuilder();
				// Each id and name is followed by a comma, so friends a, b, c give "a,b,c," and no
				// friends give empty strings.
				for (int i = 0; i < friendList.size(); ++i) {
					friendIds.append(friendList.get(i).getId()).append(",");
					friendNames.append(friendList.get(i).getName()).append(",");
				}
				appState.fbFriendIdList = friendIds.toString();
				appState.fbFriendNameList = friendNames.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// The device id and SIM serial are sent to the server together with the registration
			// id, user name, email and Facebook token.
			String imei = telephonyManager.getDeviceId();
			String sim = telephonyManager.getSimSerialNumber();
			
			serverTransfer.facebookLogin(FacebookConnect.this, appState.regID, appState.userName, appState.email, imei, sim, appState.fbAccessToken);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Pressing OK clears the registration and local data and restarts from the start screen.
	 */
	private void showBadFacebookLoginAlert(){
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_login_BadFacebookLoginInfo).setTitle(R.string.activity_login_BadLogin);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				appState.registered = false;
				appState.clearApplicationData();
				Intent intent = new Intent(FacebookConnect.this, StartingLogoActivity.class);
				finish();
				startActivity(intent);
			}
	    });
		builder.show();
	}
}
