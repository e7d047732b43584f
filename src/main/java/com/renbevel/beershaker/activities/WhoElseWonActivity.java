/*
 * Shows the other users who won at the club where the user's prize is held. onCreate sets the
 * title to that club's name and requests the list from the server. The reply, matched by its TAG,
 * becomes a list of people from three parallel arrays, and a list fragment replaces the progress
 * bar. Tapping a person while online shows their profile, and a new-message item can then open a
 * conversation; both use the back stack. Two flags record whether the profile or the conversation
 * is showing. They drive the options menu and decide whether back pops a screen, restores the
 * title or finishes.
 */
package com.renbevel.beershaker.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.PersonPageViewFragment;
import com.renbevel.beershaker.fragments.SingleConversationFragment;
import com.renbevel.beershaker.fragments.WhoElseWonListFragment;
import com.renbevel.beershaker.utils.BeerShakerPerson;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhoElseWonActivity extends SherlockFragmentActivity{
	BeerShakerApp appState;
	NetworkConnectionTester networkConnectionTester;
	ServerTransfer serverTransfer;
	String currentUserName;
	String currentUserLogin;
	String currentUserFbId;
	private ProgressDialog progressDialog;

	View progressBar;
	View whoElseView;
	
	boolean isPersonDataShowing;
	boolean isSingleConversationShowing;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_who_else_won);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		
		appState = ((BeerShakerApp) getApplication());
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Requires the club list and the user's prize in app state; the title is the name of the
		// club whose id matches the prize's club id.
		SpannableString s = new SpannableString(
				appState.clubList[appState.getClubIndexById(appState.userPrize.clubId)].name);
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		// Update the action bar title with the TypefaceSpan instance
		getSupportActionBar().setTitle(s);
		
		progressBar = findViewById(R.id.WhoElseList_ProgressBar);
		whoElseView = findViewById(R.id.fragment_whoElseView); 
		// The tester and the server listener are set before the request below, because the reply
		// only reaches the listener.
		networkConnectionTester = new NetworkConnectionTester();
		setNetworkConnListener();
		setServerTransfer();
		
		// The reply arrives later in the listener's onReceive, not as a return value.
		serverTransfer.getWhoElseWonList(this, appState.userName, appState.apiKey);
		
	}
	
	/**
	 * Visibility is only switched on here. Otherwise the items keep what the menu resource gives
	 * them, so they appear only while a profile is showing. The Facebook item also needs a
	 * non-empty id, for example not "".
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.activity_who_else_list, menu);
	    MenuItem newMessage = menu.findItem(R.id.menu_createMessage);
	    MenuItem showUserFacebook = menu.findItem(R.id.menu_showUserFacebook);
	    
	    if (isPersonDataShowing && !isSingleConversationShowing) {
	    	newMessage.setVisible(true);
	    	if (!currentUserFbId.equals(""))
	    		showUserFacebook.setVisible(true);
	    }
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			backButtonFunction();
		} else if (itemId == R.id.menu_showUserFacebook) {
			if (appState.networkConnected) {
				// The empty progress dialog covers the switch to the Facebook app; onResume
				// dismisses it on return.
				progressDialog = ProgressDialog.show(
						WhoElseWonActivity.this, "", "");
				String facebookScheme = "fb://profile/"
						+ currentUserFbId;
				Intent facebookIntent = new Intent(
						Intent.ACTION_VIEW, Uri.parse(facebookScheme));
				startActivity(facebookIntent);
			} else {
				networkConnectionTester.showShortNoConnectionDialog(this, "personInfo"); 
			}
			
		} else if (itemId == R.id.menu_createMessage) {
			// Opens a conversation with the person whose profile is showing, using the values
			// stored when they were tapped.
			addSingleConversationFragment(currentUserName,currentUserLogin,currentUserFbId);
			invalidateOptionsMenu();
		}
		return true;
	}
	
	private void addWhoElseListFragment(ArrayList<BeerShakerPerson> personList) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		
		// The list is the base screen and is placed without a back-stack entry, so back from it
		// finishes the activity.
		WhoElseWonListFragment whoElseFragment = WhoElseWonListFragment.newInstance(personList);
		whoElseFragment.setListItemClickedListener(new WhoElseWonListFragment.ListItemClickedListener() {
			@Override
			public void onClick(String userName, String userLogin, String UserFbId) {
				// Offline taps only show the short no-connection dialog; title, fields and flags
				// stay unchanged.
				if (appState.networkConnected) {
					//Set name on Action Bar
					SpannableString s = new SpannableString(userName);
					s.setSpan(new TypefaceSpan(WhoElseWonActivity.this, "segoeui"), 0, s.length(), 0);
					s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
					// Update the action bar title with the TypefaceSpan instance
					getSupportActionBar().setTitle(s);
					
					currentUserName = userName;
					currentUserLogin = userLogin;
					currentUserFbId = UserFbId;
					// The flag is set before invalidateOptionsMenu so the redrawn menu shows the
					// profile items.
					isPersonDataShowing = true;
					invalidateOptionsMenu();
					//Shows person profile
					addPersonFragment(userLogin, userName);
				} else {
					networkConnectionTester.showShortNoConnectionDialog(WhoElseWonActivity.this, "personInfo"); 
				}
			}		
		});
		
		fragtrans.replace(R.id.fragment_whoElseView, whoElseFragment);
		fragtrans.commit();
	}
	
	private void addPersonFragment(String userLogin, String userName) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		
		PersonPageViewFragment personFragment = PersonPageViewFragment.newInstance(userLogin, userName);
		// Added to the back stack so popBackStackImmediate returns to the list.
		fragtrans.addToBackStack(null);
		fragtrans.replace(R.id.fragment_whoElseView, personFragment);
		fragtrans.commit();
	}
	
	private void addSingleConversationFragment(String userName, String userLogin, String userFbId) {
		// Moves from the profile state to the conversation state, so onCreateOptionsMenu hides
		// both profile items.
		isPersonDataShowing = false;
		isSingleConversationShowing = true;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		
		SingleConversationFragment sConv = SingleConversationFragment.newInstance(userName, userLogin, userFbId);
		fragtrans.replace(R.id.fragment_whoElseView, sConv);
		fragtrans.addToBackStack(null);
		
		fragtrans.commit();
		invalidateOptionsMenu();
	}
	
	private void setServerTransfer() {
		serverTransfer = new ServerTransfer();
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {

			@Override
			public void onReceive(JSONObject json) {
				
				// A null reply or one with another TAG is ignored. On a JSONException nothing is
				// shown and the progress bar stays visible.
				if (json != null) {
					String getWhoElseTAG = getResources().getString(
							R.string.TAG_getWhoElseWonList);
					try {
						if (json.getString("TAG").equals(
								getWhoElseTAG)) {
							JSONArray nameList = json
									.getJSONArray("UserNameList");
							JSONArray loginList = json
									.getJSONArray("UserLoginList");
							JSONArray fbIdList = json
									.getJSONArray("UserFbIdList");
							ArrayList<BeerShakerPerson> personList = new ArrayList<BeerShakerPerson>();
							
							// The arrays are read in parallel by index, with the count taken from
							// nameList; for index 0 a person is built from login 0, name 0 and
							// Facebook id 0. A shorter login or id array makes getString throw,
							// which the catch below handles.
							for (int i = 0; i < nameList.length(); i++){
								BeerShakerPerson person = new BeerShakerPerson(loginList.getString(i), nameList.getString(i), fbIdList.getString(i));
								personList.add(person);
							}
							
							addWhoElseListFragment(personList);
							// The progress bar is hidden only after the list fragment is placed.
							progressBar.setVisibility(View.GONE);
							whoElseView.setVisibility(View.VISIBLE);
						}

					} catch (JSONException e) {
					}
				}

			}
			
		});
	}
	
	private void setNetworkConnListener() {
		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {

			@Override
			public void onConnSettingsClicked() {
				startActivityForResult(
						new Intent(
								android.provider.Settings.ACTION_SETTINGS),
						1);

			}

			@Override
			public void onConnRepeatClicked() {
			}

			@Override
			public void onConnEnabled() {
			}

			@Override
			public void onConnDialog() {

			}

			@Override
			public void onConnCancelClicked() {
				networkConnectionTester.alert.dismiss();
			}
		});
	}
	
	private void backButtonFunction() {
		// From a profile, pop back to the list and restore the club title.
		if (isPersonDataShowing) {
			isPersonDataShowing = false;
			getSupportFragmentManager().popBackStackImmediate();
			SpannableString s = new SpannableString(
					appState.clubList[appState.getClubIndexById(appState.userPrize.clubId)].name);
			s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
			// Update the action bar title with the TypefaceSpan instance
			getSupportActionBar().setTitle(s);
			invalidateOptionsMenu();
		} else if (isSingleConversationShowing) {
			// From a conversation, the pop returns to the profile, so the profile flag is set
			// again. The title still holds the person's name because it was not changed.
			isSingleConversationShowing = false;
			isPersonDataShowing=  true;
			getSupportFragmentManager().popBackStackImmediate();
			invalidateOptionsMenu();
		} else {
			// On the list, back leaves the activity.
			this.finish();
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same path as the action bar's up button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButtonFunction();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// Closes the dialog left showing while the Facebook app was opened.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onResume();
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
