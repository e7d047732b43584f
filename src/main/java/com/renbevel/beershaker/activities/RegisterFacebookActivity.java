/*
 * Runs the second registration step for a user who signed in with Facebook. onCreate fills the
 * form from profile fields already held in the shared BeerShakerApp state, resets the message
 * store to a single welcome message, starts the photo download, shows a progress dialog and
 * schedules a delayed connection check. When the connection is up, onConnEnabled first requests
 * the city and country lists; the server reply fills the spinners and sets citiesDownloaded.
 * Pressing register repeats the check, and because citiesDownloaded is now true, onConnEnabled
 * sends the registration data instead; the reply stores the API key and token and opens the home
 * screen.
 */
package com.renbevel.beershaker.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFacebookActivity extends SherlockFragmentActivity{

	/**
	 * The name, birthday and gender views only display values taken from appState; the user edits
	 * only the city, country and inviting friend.
	 */
	RadioButton male, female;
	BeerShakerApp appState;
	TextView firstName, lastName, birthday;
	RadioGroup radioButtons;
	String invitingFriend;
	TextView invitingFriendView;
	ImageView profilePhotoView;
	private ServerTransfer serverTransfer;
	NetworkConnectionTester networkConnectionTester;
	private ProgressDialog progressDialog;
	private ArrayAdapter<String> citiesAdapter;
	private ArrayAdapter<String> countryAdapter;
	/**
	 * Chooses what onConnEnabled does. While false it requests the city and country lists; once
	 * initializeSpinners sets it to true it sends the registration.
	 */
	private boolean citiesDownloaded;
	Spinner citySpinner;
	Spinner countrySpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		appState = (BeerShakerApp)this.getApplication();
		 this.getSupportActionBar().hide();
		setContentView(R.layout.activity_register_facebook);
		
		firstName = (TextView) findViewById(R.id.firstNameText);
		lastName = (TextView) findViewById(R.id.lastNameText);
		birthday = (TextView) findViewById(R.id.dateView);
		male = (RadioButton) findViewById(R.id.genderMaleRadio);
		female = (RadioButton) findViewById(R.id.genderFemaleRadio);
		radioButtons = (RadioGroup) findViewById(R.id.genderRadioGroup);
		
		//WELCOME MESSAGE
		MessageDatabaseHandler db = new MessageDatabaseHandler(this);
		 Long tsLong = System.currentTimeMillis();
		 String time = tsLong.toString();
		 // Existing messages are removed first so a repeated login leaves exactly one welcome
		 // message, stored as unread with the current epoch milliseconds as its time.
		 db.deleteAllMessages(); //DELETING ALL MESSAGES - FOR CASE OF RE-LOGIN
		 db.addMessage(new BeerShakerMessage("received", "BeerShaker", "BeerShaker Team", "", "unread", getResources().getString(R.string.welcomeMessageFromTeam),time));
		 appState.isNewMessage = true;
		 appState.savePrefs();
		
		 firstName.setText(appState.userFirstName);
		 lastName.setText(appState.userLastName);
		 birthday.setText(appState.userDateOfBirth);
		 // Any gender value other than "male" checks the female button.
		 if(appState.userGender.equals("male")){male.setChecked(true);}
		 else{female.setChecked(true);}
		 radioButtons.setEnabled(false);
		 
		 profilePhotoView = (ImageView) findViewById(R.id.profilePhotoView);
		 (new GetPhotoAsync()).execute();
		
		 
		invitingFriendView = (TextView)findViewById(R.id.invitingFriendView);
		invitingFriend = "";
		citiesDownloaded = false;
		serverTransfer=new ServerTransfer();
		setServerListener();
		citiesAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		countryAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		
		TextView regulationText = (TextView)findViewById(R.id.regulationText);
		regulationText.setMovementMethod(LinkMovementMethod.getInstance());

		// This dialog stays up during the 700 ms delay and the city request; it is dismissed by
		// the server reply or by onConnDialog.
		progressDialog=ProgressDialog.show(this, "", "");
		networkConnectionTester=new NetworkConnectionTester();
		setNetworkConnListener();
		 (new sleepAndCheckConn()).execute();
	}
	
	private void setServerListener () {
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {

			@Override
			public void onReceive(JSONObject receivedJSON) {
				if (receivedJSON != null) {
					String registerTAG=getResources().getString(R.string.TAG_facebookRegister);
					String citiesTAG=getResources().getString(R.string.TAG_getCities);
					String receivedTAG;
					try {
						receivedTAG = receivedJSON.getString("TAG");
					
						if (receivedTAG.equals(registerTAG)) {
							progressDialog.dismiss();
							appState.apiKey=receivedJSON.getString("ApiKey");
							appState.token=receivedJSON.getString("Token");
							appState.savePrefs();
							startHomeActivity();
						}
						else if(receivedTAG.equals(citiesTAG)) {
							progressDialog.dismiss();
							try {
			    				// If either array is missing, the exception is swallowed, so the
			    				// spinners can be set up with lists that are empty or only partly
			    				// filled. citiesDownloaded still becomes true.
			    				JSONArray citiesList = receivedJSON.getJSONArray("Cities_list");
			    				JSONArray countryList = receivedJSON.getJSONArray("Country_list");
			    				for (int i=0; i<citiesList.length(); i++) {
			    					citiesAdapter.add(citiesList.getString(i));
			    				}
			    				for (int i=0; i<countryList.length(); i++) {
			    					countryAdapter.add(countryList.getString(i));
			    				}
			    			} 
			    			catch (JSONException e) {
			    			}
			    			initializeSpinners();
						}
						else {
                            (new sleepAndCheckConn()).execute();
						}
					} catch (JSONException e) {}
				}
			}
		});
	}
	
	private void setNetworkConnListener () {
        networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {
                    @Override
                    public void onConnRepeatClicked() {
                            progressDialog=ProgressDialog.show(RegisterFacebookActivity.this, "", "");
                            (new sleepAndCheckConn()).execute();
                    }
                    @Override
                    public void onConnEnabled() {
                        if(!citiesDownloaded){
                        	serverTransfer.getCityCountryList(RegisterFacebookActivity.this);
                        }
                        else {
							// citySpinner is only assigned in initializeSpinners, the same place
							// that sets citiesDownloaded, so it has already been set up when this
							// branch runs. The selected city is kept in appState, which onPause
							// saves.
							appState.city = (String) citySpinner.getSelectedItem();
                        	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        	String imei = telephonyManager.getDeviceId();
                        	String sim = telephonyManager.getSimSerialNumber();
                        	
                			//POST DATA TO REGISTER
                        	 serverTransfer.sendFacebookRegistrationData(RegisterFacebookActivity.this, appState.regID, appState.userName, appState.email, imei, sim, appState.city, appState.userFirstName, appState.userLastName, appState.userGender, appState.userDateOfBirth, invitingFriend, appState.fbId, appState.fbLocation, appState.fbAbout, appState.fbFriendIdList, appState.fbFriendNameList, appState.fbAccessToken);  
                                                         }
                        }
                    
                    @Override
                    public void onConnDialog() {
                            progressDialog.dismiss();
                    }
                    @Override
                    public void onConnSettingsClicked() {
                            // Opens the system settings with request code 1; onActivityResult
                            // shows the no-connection dialog again on return.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);
                    }
                    @Override
                    public void onConnCancelClicked() {

                    }
            });
    }
	
	private void initializeSpinners(){
		citySpinner = (Spinner) findViewById(R.id.citySpinner);
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		
		citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		citySpinner.setAdapter(citiesAdapter);
		countrySpinner.setAdapter(countryAdapter);
		
		citiesDownloaded = true;
	}
	
	/**
	 * Public and taking a View, so it can be bound as a click handler from the layout;
	 * registerClicked follows the same pattern.
	 */
	public void invitingFriendButtonClicked(View v){
		showInvitingFriendAlert();
	}
	
	public void registerClicked(View v){
		// Registration only starts after the delayed connection check. It sends the data only if
		// the city lists have already arrived; otherwise it requests them first.
		progressDialog=ProgressDialog.show(this, "", "");
		(new sleepAndCheckConn()).execute();
		
	}
	
	private void showInvitingFriendAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(R.string.activity_register_invitingFriendInfo);
		builder.setTitle(R.string.activity_register_invitingFriend);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		input.setLayoutParams(lp);
		
		// edit text only allows letters and digits
		final InputFilter filter = new InputFilter() { 
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
				for (int i=start;i<end;i++){ 
					if (!Character.isLetterOrDigit(source.charAt(i))){
						//returning empty string means that input is filtered
						return ""; 
					}
			    } 
				return null;  
			}
		};
		input.setFilters(new InputFilter[] { filter });
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The code is stored only when OK is pressed and is sent with the next
				// registration.
				invitingFriend = input.getText().toString();
				invitingFriendView.setText(invitingFriend);
			}
		});

	builder.show();
	}
	
	private void startHomeActivity () {
		Intent intent = new Intent(this, UserHomeActivity.class);
		startActivity(intent);
		// finish removes this screen, so Back from the home screen does not come back to
		// registration.
		finish();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Runs for any request code or result, so coming back from the settings screen always
            // shows the connection dialog again.
            networkConnectionTester.showNoConnectionDialog(this);
    }
	
	protected void onResume() {
        // Listeners are set again here because onPause clears them. While paused, replies and
        // connection events reach no handler.
        setServerListener();
        setNetworkConnListener();
        super.onResume();
    }
	
	protected void onPause () {
		appState.savePrefs();
		 serverTransfer.setRespondListener(null);
         networkConnectionTester.setConnListener(null);
		super.onPause();
	}
	
	
	protected class GetPhotoAsync extends AsyncTask<Void, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {  
		        // Any failure, including a bad or missing link, is caught and leaves bitmap null.
		        // setImageBitmap(null) then leaves the view with no image.
		        URL newurl = new URL(appState.fbPictureLink);   
		        InputStream in = newurl.openConnection().getInputStream();
		        try {
		        	bitmap = BitmapFactory.decodeStream(in);  
		        } finally {
		        	in.close();
		        }
		} catch (Exception e) {
			
		}  
			return bitmap;
		}
		
		protected void onPostExecute(Bitmap photo){
			profilePhotoView.setImageBitmap(photo);
		}
		
	}
	
	private class sleepAndCheckConn extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The 700 ms pause runs off the UI thread. checkConn is called in onPostExecute,
				// which runs back on the UI thread.
				Thread.sleep(700);
			} catch (InterruptedException e) {}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			networkConnectionTester.checkConn(RegisterFacebookActivity.this);
		}

	}
	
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
