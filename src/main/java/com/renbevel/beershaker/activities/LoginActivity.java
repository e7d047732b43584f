/*
 * Runs login and new-account requests through a chain of asynchronous steps before anything
 * reaches the server. A click validates the fields and stores name and password in the shared app
 * state. For a new account it first asks for confirmation. Then the delayed connection check runs
 * and a version check is sent. If the version is accepted, a Google account is picked to supply
 * the email. GCM registration then yields a registration id, either at once or through a local
 * "GCM_registered" broadcast, and mode decides whether login or checkUserName is sent. Replies,
 * told apart by TAG, lead to the home screen, registration, the version screen or an alert.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.CommonUtilities;
import com.renbevel.beershaker.utils.GoogleAccountTester;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SherlockActivity
{
	/**
	 * The two modes decide which request is sent once a registration id is known: login, or
	 * checkUserName for a new account.
	 */
	static final int loginMode = 0;
	static final int newAccountMode = 2;	
	
	BeerShakerApp appState;	
	EditText userNameEditText;
	EditText passEditText;
	NetworkConnectionTester networkConnectionTester;
	private ServerTransfer serverTransfer;
	private ProgressDialog progressDialog;
	
	/**
	 * Read by both gcmRegister and gcmMessageReceiver, so it must still hold the mode of the click
	 * that started the chain when the registration id finally arrives.
	 */
	int mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		appState = ((BeerShakerApp)getApplication());		
		setContentView(R.layout.activity_login);
		getSupportActionBar().hide();
		
		mode = loginMode;
		
		initializeEditText();
		
		networkConnectionTester = new NetworkConnectionTester();
		setNetworkConnListener();
		
		serverTransfer = new ServerTransfer();
		setServerListener();
	}
		
	private void initializeEditText()
	{
		userNameEditText = (EditText)findViewById(R.id.userNameLoginEditText);
		passEditText = (EditText)findViewById(R.id.passLoginEditText);
		
		// The filter receives each inserted chunk. Returning null keeps it, and returning "" drops
		// the whole chunk. Typing "a" is kept, but pasting "ab-c" stops at '-' and inserts
		// nothing, so the name holds only letters and digits.
		InputFilter filter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				String s = null;				
				for (int i = start; i < end; i++)
				{					
					if (!Character.isLetterOrDigit(source.charAt(i)))
					{
						s = "";
				        break;
				    }
				}				
			    return s;
			}
		};
		
		// setFilters replaces any filters given in the layout, such as a maxLength. Only the user
		// name is filtered; the password accepts any characters.
		userNameEditText.setFilters(new InputFilter[]{filter});
	}
	
	private void setNetworkConnListener()
	{
		if (networkConnectionTester != null)
		{
			networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener()
			{
				@Override
				public void onConnEnabled()
				{
					try
					{
						// The reply to this request comes back with the checkAppVersion TAG and
						// continues the chain in setServerListener.
						PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			            int appVersion = pinfo.versionCode;
			            serverTransfer.checkAppVersion(LoginActivity.this, appVersion);
					}
					catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}					
				}

				@Override
				public void onConnDialog()
				{
					// The spinner is taken down when the tester reports that it is showing its own
					// dialog.
					progressDialog.dismiss();					
				}

				@Override
				public void onConnSettingsClicked()
				{
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(intent, 1);					
				}

				@Override
				public void onConnRepeatClicked()
				{
					// Shows a new spinner and restarts the 700 ms check, which follows the same
					// path as the original click.
					progressDialog = ProgressDialog.show(LoginActivity.this, "", "");
					new sleepAndCheckConn().execute();
				}

				@Override
				public void onConnCancelClicked()
				{
					progressDialog.dismiss();					
				}				
			});
		}
	}
	
	//google account
	private void setGoogleAccountListener(GoogleAccountTester googleAccountTester)
	{
		// The chosen account's name becomes appState.email, which both login and checkUserName
		// send, and then GCM registration starts.
		googleAccountTester.setRegisterAccountListener(new GoogleAccountTester.RegisterAccountListener()
		{
			@Override
			public void onAccountSelected(Account registerAccount)
			{
				// The account name is logged only when CommonUtilities.loggable is true.
				if (CommonUtilities.loggable){Log.d("log", registerAccount.name.toString());}
				appState.email = registerAccount.name.toString();
				gcmRegister();
			}
			
			@Override
			public void onAccountDialog()
			{
				progressDialog.dismiss();				
			}
		});
	}
	
	private void setServerListener()
	{
		if (serverTransfer != null)
		{
			serverTransfer.setRespondListener(new ServerTransfer.RespondListener()
			{
				@Override
				public void onReceive(JSONObject receivedJSON)
				{
					if (receivedJSON != null)
					{
						// Login, checkUserName and checkAppVersion replies all arrive at this one
						// listener and are told apart by their TAG field.
						String receivedTAG = "";
						String loginTAG = getResources().getString(R.string.TAG_login);					
						String checkUserTAG = getResources().getString(R.string.TAG_checkUserName);
						String checkAppVersionTAG = getResources().getString(R.string.TAG_checkAppVersion);
						try
						{
							receivedTAG = receivedJSON.getString("TAG");
						}
						catch (JSONException e) {}
						if (receivedTAG.equals(loginTAG))
						{
							try
							{
								int status = receivedJSON.getInt("Status");
								// Login statuses: 0 shows the bad-login alert, 1 stores the
								// profile and opens the home screen, and 2 sends the user to
								// RegisterActivity.
								if (status == 0)
								{
									progressDialog.dismiss();
									showBadLoginAlert();
								}
								else if (status == 1)
								{
									// If any of these fields is missing, getString throws
									// JSONException. The empty catch swallows it and skips the
									// rest of this branch, including the spinner dismissal and the
									// navigation.
									appState.city = receivedJSON.getString("City");
									appState.userDateOfBirth = receivedJSON.getString("BirthDay");
									appState.userFirstName = receivedJSON.getString("FirstName");
									appState.userLastName = receivedJSON.getString("LastName");
									appState.userGender = receivedJSON.getString("Gender");
									appState.apiKey = receivedJSON.getString("ApiKey");
									appState.token = receivedJSON.getString("Token");
									appState.savePrefs();
									
									// With PrizeStatus 1, the prize details are stored with status
									// "Active", and a local "WidgetPrizeUpdate" broadcast tells
									// any registered receiver to refresh.
									if (receivedJSON.getInt("PrizeStatus") == 1)
									{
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
										LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
									}
									
									progressDialog.dismiss();
									// Starting the home screen and then finishing makes it replace
									// the login screen in the back stack.
									Intent intent = new Intent(LoginActivity.this, UserHomeActivity.class);
									startActivity(intent);
									finish();
								}
								else if (status == 2)
								{
									progressDialog.dismiss();
									Intent intent =  new Intent(LoginActivity.this, RegisterActivity.class);
									startActivity(intent);
									finish();
								}
							}
							catch (JSONException e) {}
						}
						else if (receivedTAG.equals(checkUserTAG))
						{
							try
							{
								// checkUserName statuses: 0 shows the name-taken alert, 1
								// continues to RegisterActivity, and any other value shows the
								// existing-account alert.
								int status = receivedJSON.getInt("Status");
								if (status == 0)
								{
									progressDialog.dismiss();
									showUserNameServerAlert();
								}
								else if (status == 1)
								{
									progressDialog.dismiss();
									Intent intent =  new Intent(LoginActivity.this, RegisterActivity.class);
									startActivity(intent);
									finish();
								}
								else
								{
									progressDialog.dismiss();
									showExistingAccountAlert();
								}
							}
							catch (JSONException e) {}
						}
						else if (receivedTAG.equals(checkAppVersionTAG))
						{
							try
							{
								// Version status 0 marks the app as outdated, saves that, and
								// hands over to CheckAppVersionActivity. Status 1 continues with
								// Google account selection.
								int status = receivedJSON.getInt("Status");
								if (status == 0)
								{
									if (progressDialog != null){progressDialog.dismiss();}
									appState.isAppVersionOK = false;
									appState.savePrefs();
									Intent intent = new Intent(LoginActivity.this, CheckAppVersionActivity.class);
									startActivity(intent);
									finish();
								}
								else if (status == 1)
								{
									appState.isAppVersionOK = true;
									// Each accepted check creates a new tester and sets its
									// listener before checkGoogleAccounts runs, so the selection
									// callback is in place first.
									GoogleAccountTester googleAccountTester = new GoogleAccountTester();
									setGoogleAccountListener(googleAccountTester);
									googleAccountTester.checkGoogleAccounts(LoginActivity.this);
								}
							}
							catch (JSONException e) {}
						}
					}
					else
					{
						// A null reply restarts the delayed connection check, which sends the
						// version request again and repeats the chain.
						new sleepAndCheckConn().execute();
					}
				}
			});
		}
	}
	
	/**
	 * Receives the id broadcast under "GCM_registered" after a fresh registration. It is
	 * registered only between onResume and onPause, so a broadcast sent while the screen is paused
	 * is not seen here.
	 */
	private BroadcastReceiver gcmMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The id arrives in the "message" extra and is stored before the request, just as the
			// cached-id branch of gcmRegister does.
			appState.regID = intent.getStringExtra("message");
			
			// The device id and the SIM serial are sent with the request; either can be null when
			// the device does not provide it.
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			String sim = telephonyManager.getSimSerialNumber();
			if (CommonUtilities.loggable)
			{
				Log.d("log", String.valueOf(imei));
				Log.d("log", String.valueOf(sim));				
			}
			
			if (mode == loginMode)
			{
				serverTransfer.login(LoginActivity.this, appState.regID, appState.userName, appState.userPassword, appState.email, imei, sim);			
			}
			else if (mode == newAccountMode)
			{
				serverTransfer.checkUserName(LoginActivity.this, appState.userName, appState.email, imei, sim);
			}
		}
	};
	
	private void gcmRegister()
	{
		// checkDevice and checkManifest throw if the device or the manifest cannot use GCM, so
		// they run before any registration attempt.
		String senderID = getResources().getString(R.string.gcm_sender_id);
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means nothing is cached yet, so registration runs asynchronously and the
		// chain continues in gcmMessageReceiver. Otherwise the cached id is used at once.
		if (regId.equals(""))
		{
			GCMRegistrar.register(this, senderID);
		}
		else
		{
			appState.regID = regId;
			//po czym to log na serwerze
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			String sim = telephonyManager.getSimSerialNumber();
			if (CommonUtilities.loggable)
			{
				Log.d("log", String.valueOf(imei));
				Log.d("log", String.valueOf(sim));				
			}
			
			if (mode == loginMode)
			{
				serverTransfer.login(this, appState.regID, appState.userName, appState.userPassword, appState.email, imei, sim);			
			}
			else if (mode == newAccountMode)
			{
				serverTransfer.checkUserName(this, appState.userName, appState.email, imei, sim);
			}
		}
	}
	
	public void loginClicked(View v)
	{
		// Mode is set before validation so that the later registration callbacks send login.
		mode = loginMode;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passEditText.getWindowToken(), 0);
		
		// A failed check shows an alert without a spinner. Otherwise the credentials are stored in
		// app state for the later request.
		if (!isEditTextOK())
		{
			showEditTextAlert();
		}
		else
		{
			progressDialog = ProgressDialog.show(this, "", "");
			
			appState.userName = userNameEditText.getText().toString();
			appState.userPassword = passEditText.getText().toString();
			
			// Login skips the confirmation dialog and goes straight to the delayed connection
			// check.
			new sleepAndCheckConn().execute();				
		}
	}
	
	public void newAccountClicked(View v)
	{
		// Switches the later callbacks to checkUserName instead of login.
		mode = newAccountMode;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passEditText.getWindowToken(), 0);
		
		if (!isEditTextOK())
		{
			showEditTextAlert();
		}
		else
		{
			progressDialog = ProgressDialog.show(this, "", "");
			
			appState.userName = userNameEditText.getText().toString();
			appState.userPassword = passEditText.getText().toString();
			
			// A new account waits for confirmation: only OK starts the connection check, while
			// Cancel dismisses the spinner.
			showCorrectDataAlert();
		}
	}
	
	private boolean isEditTextOK()
	{
		// Both fields need at least 5 characters. A name of "abcd" (4) fails, while "abcde" with a
		// password of "secret" passes.
		final int minText = 5;
		if (userNameEditText.getText().length() < minText || passEditText.getText().length() < minText) {return false;}
		return true;
	}
	
	private void showEditTextAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(R.string.activity_login_dataToShort);
		builder.setTitle(R.string.activity_login_BadData);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	private void showCorrectDataAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_login_attentionText);
		builder.setTitle(R.string.activity_login_attention);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Continues the new-account chain with the spinner opened in newAccountClicked
				// still showing.
				new sleepAndCheckConn().execute();
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				progressDialog.dismiss();
			}
		});
		
		// The back key closes this dialog too, and must not leave the spinner up either.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				progressDialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void showBadLoginAlert()
	{
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(R.string.activity_login_BadLoginInfo);
		builder.setTitle(R.string.activity_login_BadLogin);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	private void showUserNameServerAlert()
	{	
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(R.string.activity_login_userNameAlreadyUsed);
		builder.setTitle(R.string.activity_login_BadUserName);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();		
	}
	
	private void showExistingAccountAlert()
	{
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(R.string.activity_login_ExistingAccountInfo);
		builder.setTitle(R.string.activity_login_ExistingAccount);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	@Override
	protected void onResume()
	{
		// Registered on each resume and unregistered in onPause, so the receiver is active only
		// while the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(gcmMessageReceiver, new IntentFilter("GCM_registered"));
		
		setServerListener();
		setNetworkConnListener();
		super.onResume();
	}	
	
	@Override
	protected void onPause()
	{		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmMessageReceiver);
		
		// Listeners are cleared while paused so replies do not reach this screen's views and
		// dialogs; onResume installs new ones.
		serverTransfer.setRespondListener(null);
		networkConnectionTester.setConnListener(null);
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    // Reports screen start and stop to Google Analytics for session tracking.
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}	
	
	/**
	 * Waits 700 ms off the main thread, then calls checkConn on the main thread; an interrupted
	 * sleep just ends the wait early.
	 */
	private class sleepAndCheckConn extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				Thread.sleep(700);
			}
			catch (InterruptedException e){}
			return null;
		}
		@Override
		protected void onPostExecute(Void arg0)
		{
			networkConnectionTester.checkConn(LoginActivity.this);
		}
	}
}
