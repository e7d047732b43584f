/*
 * Runs the first sign-in steps of the app. A button press shows a progress dialog, waits briefly,
 * then tests the network. Once connected, it sends the app version to the server. The reply is
 * routed by its TAG: an outdated version opens a blocking screen, otherwise a Google account is
 * chosen and the device is registered for GCM. After that, the field mode decides whether to log
 * in, check a user name, or open FacebookConnect. The server and connection listeners are set in
 * onCreate and onResume and cleared in onPause, and the dialog, mode and appState are shared by
 * all the callbacks.
 */
package com.renbevel.beershaker.activities;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.FacebookConnect;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.CommonUtilities;
import com.renbevel.beershaker.utils.GoogleAccountTester;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFacebookActivity extends SherlockActivity {

	/**
	 * Created by fbLoginClicked or onConnRepeatClicked. Most callbacks dismiss it without a null
	 * check, so they assume one of those already ran.
	 */
	private ProgressDialog progressDialog;
	NetworkConnectionTester networkConnectionTester;
	private ServerTransfer serverTransfer;
	BeerShakerApp appState;

	/**
	 * Values for mode. Both gcmRegister and gcmMessageReceiver branch on them once a GCM
	 * registration id is known.
	 */
	final static int loginMode = 0;
	final static int facebookMode = 1;
	final static int newAccountMode = 2;
	
	int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		appState = ((BeerShakerApp) getApplication());
		setContentView(R.layout.activity_login_facebook);
		getSupportActionBar().hide();
		// Each new instance starts in login mode. fbLoginClicked is the only shown code that
		// changes it.
		mode = loginMode;
		networkConnectionTester = new NetworkConnectionTester();
		// These listeners are attached here and again in onResume, because onPause clears both of
		// them.
		setNetworkConnListener();
		serverTransfer = new ServerTransfer();
		setServerListener();

	}
	
	private void setNetworkConnListener(){
		if (networkConnectionTester != null) {
			networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {

				@Override
				public void onConnEnabled() {
					PackageInfo pinfo;
					try {
						pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						int appVersion = pinfo.versionCode;
						serverTransfer.checkAppVersion(LoginFacebookActivity.this, appVersion);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
				}

				@Override
				public void onConnDialog() {
					progressDialog.dismiss();
				}

				@Override
				public void onConnSettingsClicked() {
					startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);
				}

				@Override
				public void onConnRepeatClicked() {
					// Retry shows the dialog again and repeats the same delayed check that the
					// first button press started.
					progressDialog = ProgressDialog.show(LoginFacebookActivity.this, "", "");
					new sleepAndCheckConn().execute();
				}

				@Override
				public void onConnCancelClicked() {
					progressDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Continues the chain after the version check succeeds. The chosen account name becomes
	 * appState.email, and then GCM registration runs.
	 */
	private void setGoogleAccountListener(GoogleAccountTester googleAccountTester){
		googleAccountTester.setRegisterAccountListener(new GoogleAccountTester.RegisterAccountListener() {

			@Override
			public void onAccountSelected(Account registerAccount) {
				if (CommonUtilities.loggable) Log.d("log", registerAccount.name.toString());
				appState.email = registerAccount.name.toString();
				gcmRegister();	
			}

			@Override
			public void onAccountDialog() {
					progressDialog.dismiss();
			}	
		});
	}

	private void setServerListener() {
		if (serverTransfer != null) {
			// Replies are routed by their "TAG" field. A JSONException inside the login or
			// user-name branch is swallowed, which leaves the progress dialog showing.
			serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {

				@Override
				public void onReceive(JSONObject receivedJSON) {		
					if (receivedJSON != null) {
						String receivedTAG = "";
						String loginTAG = getResources().getString(R.string.TAG_login);
						String checkUserTAG = getResources().getString(R.string.TAG_checkUserName);
						String checkAppVersionTAG = getResources().getString(R.string.TAG_checkAppVersion);

						try {
							receivedTAG = receivedJSON.getString("TAG");
						} catch (JSONException e) {

						}

						// Login status 0 shows a bad-login alert, 1 stores the profile and opens
						// UserHomeActivity, and 2 opens RegisterActivity. Any other status does
						// nothing, so the dialog stays.
						if (receivedTAG.equals(loginTAG)) {
							try {
								int status = receivedJSON.getInt("Status");
								if (status == 0) {
									progressDialog.dismiss();
									showBadLoginAlert();
								} else if (status == 1) {
									appState.city = receivedJSON.getString("City");
									appState.userDateOfBirth = receivedJSON.getString("BirthDay");
									appState.userFirstName = receivedJSON.getString("FirstName");
									appState.userLastName = receivedJSON.getString("LastName");
									appState.userGender = receivedJSON.getString("Gender");
									appState.apiKey = receivedJSON.getString("ApiKey");
									appState.token = receivedJSON.getString("Token");
									
									// The profile is saved before PrizeStatus is read. If that key
									// is missing, the exception is swallowed, so the profile is
									// persisted but no screen change happens.
									appState.savePrefs();
									
									int prizeStatus = receivedJSON.getInt("PrizeStatus");
								
									// A prize of 1 is stored as Active and saved. A local
									// "WidgetPrizeUpdate" broadcast then tells receivers in this
									// process that the prize changed.
									if(prizeStatus == 1){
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
										LocalBroadcastManager.getInstance(LoginFacebookActivity.this).sendBroadcast(intent);
									}
									
									
									progressDialog.dismiss();
									Intent intent = new Intent(LoginFacebookActivity.this, UserHomeActivity.class);
									startActivity(intent);
									finish();
								} else if (status == 2) {
									progressDialog.dismiss();
									Intent intent = new Intent(LoginFacebookActivity.this, RegisterActivity.class);
									startActivity(intent);
									finish();
								}
							} catch (JSONException e) {

							}

						} else if (receivedTAG.equals(checkUserTAG)) {
							try {
								int status = receivedJSON.getInt("Status");

								if (status == 0) {
									progressDialog.dismiss();
									showUserNameServerAlert();
								} else if (status == 1) {
									progressDialog.dismiss();
									Intent intent = new Intent(LoginFacebookActivity.this, RegisterActivity.class);
									startActivity(intent);
									finish();
								} else {
									progressDialog.dismiss();
									showExistingAccountAlert();
								}
							} catch (JSONException e) {

							}
						} else if (receivedTAG.equals(checkAppVersionTAG)) {
							try {
								int status = receivedJSON.getInt("Status");
								// Status 0 marks the version as not OK, persists that, and
								// replaces this screen with CheckAppVersionActivity. Status 1
								// moves on to Google account selection.
								if (status == 0) {
									if (progressDialog != null) {
										progressDialog.dismiss();
									}

									appState.isAppVersionOK = false;
									appState.savePrefs();
									Intent intent = new Intent(LoginFacebookActivity.this, CheckAppVersionActivity.class);
									startActivity(intent);
									finish();
								} else if (status == 1) {
									appState.isAppVersionOK = true;
									GoogleAccountTester googleAccountTester = new GoogleAccountTester();						
									setGoogleAccountListener(googleAccountTester);
									googleAccountTester.checkGoogleAccounts(LoginFacebookActivity.this);
								}
							} catch (JSONException e) {
								// Unlike the other two branches, a parse failure here at least
								// closes the dialog.
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
							}
						}
					} else {
						// A null reply triggers another delayed connection check. If the network
						// is up, that restarts the chain from the version request.
						new sleepAndCheckConn().execute();
					}
				}
			});
		}
		
	}
	
	
	
	private void gcmRegister(){
		
		// Sender id used only for a first-time registration.
		String senderId = getResources().getString(R.string.gcm_sender_id);
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		
		final String regId = GCMRegistrar.getRegistrationId(this);
		
		// An empty id means the device is not registered yet. Registration then runs in the
		// background, and the new id arrives through gcmMessageReceiver, which repeats the else
		// branch below.
		if (regId.equals("")) {
			GCMRegistrar.register(this, senderId);
		}else{
			
			appState.regID = regId;
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
			// Both device identifiers are sent with the login or user-name request.
			String imei = tm.getDeviceId();
			String simNumber = tm.getSimSerialNumber();
			
			if (CommonUtilities.loggable) {
				Log.d("log", String.valueOf(imei));
				Log.d("log", String.valueOf(simNumber));
			}
			
			// Login and user-name checks answer through the server listener. Facebook mode needs
			// no request and hands off straight away.
			if (mode == loginMode) {
			serverTransfer.login(this, appState.regID, appState.userName,appState.userPassword, appState.email, imei, simNumber);
			}else if (mode == newAccountMode) {
			serverTransfer.checkUserName(this, appState.userName, appState.email, imei, simNumber);
			}else if (mode == facebookMode) {	
				Intent intent = new Intent(this, FacebookConnect.class);
				startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * Receives the "GCM_registered" local broadcast. It is registered only between onResume and
	 * onPause, takes the id from the "message" extra, then dispatches on mode exactly as
	 * gcmRegister does.
	 */
	private BroadcastReceiver gcmMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			appState.regID = intent.getStringExtra("message");
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
			String imei = tm.getDeviceId();
			String simNumber = tm.getSimSerialNumber();
			
			if (CommonUtilities.loggable) {
			Log.d("log", String.valueOf(imei));
			Log.d("log", String.valueOf(simNumber));
			}
			
			if (mode == loginMode) {
			serverTransfer.login(LoginFacebookActivity.this, appState.regID, appState.userName,appState.userPassword, appState.email, imei, simNumber);
			}else if (mode == newAccountMode) {
			serverTransfer.checkUserName(LoginFacebookActivity.this, appState.userName, appState.email, imei, simNumber);
			}else if (mode == facebookMode) {	
				Intent intentFB = new Intent(LoginFacebookActivity.this, FacebookConnect.class);
				startActivity(intentFB);
				finish();
			}
		}
	};
	
	/**
	 * Entry point for the Facebook path. Setting mode here makes the chain end by opening
	 * FacebookConnect once a GCM id exists.
	 */
	public void fbLoginClicked(View v){
		mode = facebookMode;
		progressDialog = ProgressDialog.show(this, "", "");
		new sleepAndCheckConn().execute();
	}
	
	/**
	 * Skips the whole chain and goes straight to LoginActivity.
	 */
	public void foreverAloneClicked(View v){
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void showEditTextAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.activity_login_dataToShort);
		builder.setTitle(R.string.activity_login_BadData);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);

		builder.show();

	}

	/**
	 * OK restarts the delayed connection check, and Cancel only closes the progress dialog.
	 */
	private void showCorrectDataAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.activity_login_attentionText);
		builder.setTitle(R.string.activity_login_attention);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new sleepAndCheckConn().execute();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.dismiss();
			}
		});

		builder.show();

	}

	private void showBadLoginAlert() {
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.activity_login_BadLoginInfo);
		builder.setTitle(R.string.activity_login_BadLogin);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);

		builder.show();

	}

	private void showUserNameServerAlert() {
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.activity_login_userNameAlreadyUsed);
		builder.setTitle(R.string.activity_login_BadUserName);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);

		builder.show();
	}

	private void showExistingAccountAlert() {
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.activity_login_ExistingAccountInfo);
		builder.setTitle(R.string.activity_login_ExistingAccount);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);

		builder.show();
	}

	/**
	 * Registers the GCM receiver and reattaches both listeners before the activity becomes active
	 * again.
	 */
	@Override
	protected void onResume() {
		LocalBroadcastManager.getInstance(this).registerReceiver(gcmMessageReceiver, new IntentFilter("GCM_registered"));
		setServerListener();
		setNetworkConnListener();
		super.onResume();
	}

	/**
	 * Undoes onResume, so the receiver and both listeners no longer call into this activity while
	 * it is paused.
	 */
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmMessageReceiver);
		serverTransfer.setRespondListener(null);
		networkConnectionTester.setConnListener(null);
		super.onPause();
	}

	/**
	 * Sleeps 700 ms on a background thread, then runs the connection check on the UI thread in
	 * onPostExecute. An interrupt only shortens the wait, and the check still runs.
	 */
	private class sleepAndCheckConn extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			networkConnectionTester.checkConn(LoginFacebookActivity.this);
		}

	}
	
	/**
	 * Analytics start and stop are paired with this activity's visible lifetime.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
