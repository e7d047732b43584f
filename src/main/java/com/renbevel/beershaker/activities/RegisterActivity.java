/*
 * Collects a new user's first and last name, gender, birth date, city and an optional inviting
 * friend, then registers the user with the server. Control runs through sleepAndCheckConn, which
 * waits 700 ms and asks NetworkConnectionTester to check the connection. Its listener requests the
 * city and country lists while citiesDownloaded is false, and sends the registration data once the
 * spinners are filled. Server replies reach the respond listener, which branches on the "TAG"
 * field: the register tag stores the API key and token and opens the home screen, the cities tag
 * fills the spinner adapters, and any other tag starts another check. onCreate also replaces the
 * stored messages with one welcome message.
 */
package com.renbevel.beershaker.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.BeerShakerMessage;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SherlockFragmentActivity {

	BeerShakerApp appState;

	EditText userFirstNameEdit;
	EditText userLastNameEdit;
	RadioGroup radioButtons;
	TextView dateView;
	TextView invitingFriendView;
	String invitingFriend;
	Spinner citySpinner;
	Spinner countrySpinner;
	NetworkConnectionTester networkConnectionTester;
	private ProgressDialog progressDialog;
	private ServerTransfer serverTransfer;
	private ArrayAdapter<String> citiesAdapter;
	private ArrayAdapter<String> countryAdapter;
	private boolean citiesDownloaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);

		appState = (BeerShakerApp) getApplication();
		// The action bar is hidden on this screen.
		getSupportActionBar().hide();
		setContentView(R.layout.activity_register);

		initializeDateView();

		invitingFriendView = (TextView) findViewById(R.id.invitingFriendView);
		// An empty string, not null, is what gets sent when no friend is entered.
		invitingFriend = "";

		radioButtons = (RadioGroup) findViewById(R.id.genderRadioGroup);
		// While this is false, a successful connection check fetches the lists instead of
		// registering.
		citiesDownloaded = false;
		serverTransfer = new ServerTransfer();
		setServerListener();
		citiesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		countryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);

		initializeEditText();

		TextView regulationText = (TextView) findViewById(R.id.regulationText);
		regulationText.setMovementMethod(LinkMovementMethod.getInstance());

		// All stored messages are deleted and one unread welcome message is added, with a
		// timestamp in milliseconds. isNewMessage is then saved so other screens can see it.
		MessageDatabaseHandler db = new MessageDatabaseHandler(this);
		Long tsLong = System.currentTimeMillis();
		String time = tsLong.toString();

		db.deleteAllMessages();
		db.addMessage(new BeerShakerMessage("received", "BeerShaker",	
				"BeerShaker Team", "", "unread", getResources().getString(
						R.string.welcomeMessageFromTeam), time));
		
		appState.isNewMessage = true;
		appState.savePrefs();

		// This untitled progress dialog stays up until the lists arrive, the no-connection dialog
		// appears, or a JSON error occurs.
		progressDialog = ProgressDialog.show(this, "", "");
		networkConnectionTester = new NetworkConnectionTester();
		setNetworkConnListener();
		new sleepAndCheckConn().execute();
	}

	private void setServerListener() {
		serverTransfer
				.setRespondListener(new ServerTransfer.RespondListener() {

					@Override
					public void onReceive(JSONObject receivedJSON) {
						// A null reply is ignored, which leaves any progress dialog showing.
						if (receivedJSON != null) {

							String registerTAG = getResources().getString(
									R.string.TAG_register);

							String citiesTAG = getResources().getString(
									R.string.TAG_getCities);

							try {
								String receivedTAG = receivedJSON
										.getString("TAG");
								// A register reply stores ApiKey and Token, saves them, and then
								// moves to the home screen.
								if (receivedTAG.equals(registerTAG)) {
									progressDialog.dismiss();
									appState.apiKey = receivedJSON
											.getString("ApiKey");
									appState.token = receivedJSON
											.getString("Token");
									appState.savePrefs();
									startHomeActivity();
								} else if (receivedTAG.equals(citiesTAG)) {
									progressDialog.dismiss();
									JSONArray citiesList = receivedJSON
											.getJSONArray("Cities_list");
									JSONArray countryList = receivedJSON
											.getJSONArray("Country_list");
									// Cities and countries are appended in server order.
									// initializeSpinners then binds the adapters and sets
									// citiesDownloaded.
									for (int i = 0; i < citiesList.length(); i++)
										citiesAdapter
												.add(citiesList.getString(i));
									for (int i = 0; i < countryList.length(); i++)
										countryAdapter
												.add(countryList.getString(i));
									initializeSpinners();
								} else new sleepAndCheckConn().execute();

							} catch (JSONException e) {
								// A missing field or wrong JSON type only dismisses the dialog; no
								// retry is started.
								progressDialog.dismiss();
							}
						}
					}
				});
	}

	private void setNetworkConnListener() {
		networkConnectionTester
				.setConnListener(new NetworkConnectionTester.ConnListener() {

					@Override
					public void onConnEnabled() {
						// first connection fetches the lists, later ones send the registration
						if (!citiesDownloaded)
							serverTransfer.getCityCountryList(RegisterActivity.this);
						else {
							// This branch reads citySpinner, which initializeSpinners sets, and
							// stores the selected city string in appState.
							appState.city = (String) citySpinner
									.getSelectedItem();
							// Any checked button other than the male one, or none at all, records
							// "female".
							if (radioButtons.getCheckedRadioButtonId() == R.id.genderMaleRadio)
								appState.userGender = "male";
							else
								appState.userGender = "female";

							// The device ID and SIM serial from TelephonyManager are sent with the
							// registration; reading them needs the phone-state permission.
							TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							String imei = telephonyManager.getDeviceId();
							String sim = telephonyManager.getSimSerialNumber();

							serverTransfer.sendRegistrationData(RegisterActivity.this,
									appState.regID, appState.userName, appState.userPassword,
									appState.email, imei, sim, appState.city,
									appState.userFirstName, appState.userLastName,
									appState.userGender, appState.userDateOfBirth, invitingFriend);
						}

					}

					@Override
					public void onConnDialog() {
						// The progress dialog is closed so the tester's no-connection dialog can
						// be used.
						progressDialog.dismiss();
					}

					@Override
					public void onConnSettingsClicked() {
						// Opens system settings. On return, onActivityResult shows the
						// no-connection dialog again.
						startActivityForResult(
								new Intent(Settings.ACTION_SETTINGS), 1);
					}

					@Override
					public void onConnRepeatClicked() {
						// A retry shows a new progress dialog and runs the delayed check again.
						progressDialog = ProgressDialog.show(
								RegisterActivity.this, "", "");
						new sleepAndCheckConn().execute();
					}

					@Override
					public void onConnCancelClicked() {
					}
				});
	}

	private void initializeEditText() {
		userFirstNameEdit = (EditText) findViewById(R.id.firstNameEditText);
		userLastNameEdit = (EditText) findViewById(R.id.lastNameEditText);

		// only letters and digits are accepted
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// If any inserted character is not a letter or digit, the whole insertion is
				// replaced with "" and dropped; returning null keeps it. For example, pasting
				// "Ann-Marie" inserts nothing, and spaces are also rejected.
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		};
		userFirstNameEdit.setFilters(new InputFilter[] { filter });
		userLastNameEdit.setFilters(new InputFilter[] { filter });
	}

	private void initializeDateView() {
		dateView = (TextView) findViewById(R.id.dateView);
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar months start at zero, hence the +1, and there is no zero padding: month index 2
		// and day 5 give "...-3-5". This only fills the view; userDateOfBirth stays unset until
		// the picker sets it.
		String date = year + "-" + (month + 1) + "-" + day;
		dateView.setText(date);
	}

	private void initializeSpinners() {
		citySpinner = (Spinner) findViewById(R.id.citySpinner);
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);

		citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		citySpinner.setAdapter(citiesAdapter);
		countrySpinner.setAdapter(countryAdapter);
		// citiesDownloaded is set only after the adapters are bound, so later connection checks
		// send the registration instead of fetching lists.
		citiesDownloaded = true;
	}

	private boolean isNameOK() {
		boolean result = true;
		// Both names need at least two characters, and they are copied into appState only when
		// both pass.
		if (userFirstNameEdit.getText().length() < 2 || userLastNameEdit.getText().length() < 2) {
			result = false;
		} else {
			appState.userFirstName = userFirstNameEdit.getText().toString();
			appState.userLastName = userLastNameEdit.getText().toString();
		}
		return result;
	}

	/** Static, so the fragment manager can make it again when the screen is re-created. */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker always opens on today's date, not on a date chosen earlier.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * Builds the same "year-month-day" string, with the month plus one, and writes it to both
		 * the host activity's view and appState.userDateOfBirth.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			String date = year + "-" + (month + 1) + "-" + day;
			((RegisterActivity) getActivity()).dateView.setText(date);
			((RegisterActivity) getActivity()).appState.userDateOfBirth = date;
		}
	}

	public void datePickerButtonClicked(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "");

	}

	public void invitingFriendButtonClicked(View v) {
		showInvitingFriendAlert();
	}

	public void registerClicked(View v) {
		// The progress dialog is shown before validation. The name and date alerts dismiss it,
		// while the connection path keeps it until a reply or the no-connection dialog.
		progressDialog = ProgressDialog.show(this, "", "");
		if (!isNameOK()) {
			showNameAlert();
		} else if (appState.userDateOfBirth == null || appState.userDateOfBirth.equals("")) {
			showDateOfBirthAlert();
		} else {
			// When the lists have already loaded, citiesDownloaded is true, so this check ends in
			// sending the registration.
			new sleepAndCheckConn().execute();
		}
	}

	private void showDateOfBirthAlert() {
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_register_dateOfBirthAlertInfo);
		builder.setTitle(R.string.activity_register_dateOfBirthAlert);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	private void showInvitingFriendAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_register_invitingFriendInfo);
		builder.setTitle(R.string.activity_register_invitingFriend);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Overwrites any earlier value; empty input stores "".
				invitingFriend = input.getText().toString();
				invitingFriendView.setText(invitingFriend);
			}
		});
		builder.show();
	}

	private void showNameAlert() {
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_register_NameToShort);
		builder.setTitle(R.string.activity_register_BadName);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	private void startHomeActivity() {
		Intent intent = new Intent(this, UserHomeActivity.class);
		startActivity(intent);
		// Finishing removes the registration screen from the back stack.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are ignored: any return brings back the no-connection
		// dialog for another try.
		networkConnectionTester.showNoConnectionDialog(RegisterActivity.this);
	}

	private class sleepAndCheckConn extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The 700 ms wait runs off the UI thread; onPostExecute then calls checkConn on
				// the UI thread. An interruption only cuts the wait short.
				Thread.sleep(700);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			networkConnectionTester.checkConn(RegisterActivity.this);
		}
	}

	@Override
	protected void onResume() {
		// Both listeners are attached again on every resume because onPause sets them to null.
		setServerListener();
		setNetworkConnListener();
		super.onResume();
	}

	@Override
	protected void onPause() {
		serverTransfer.setRespondListener(null);
		networkConnectionTester.setConnListener(null);
		super.onPause();
	}

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session, which is paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
