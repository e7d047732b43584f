/*
 * Hosts one fragment container that switches between a conversation list, a single conversation
 * and a person page, and moves a user to Facebook on request. Two flags record which screen is on
 * top; the options menu, the Up button and the Back key all read them, so every fragment change
 * sets them first and then calls invalidateOptionsMenu. The flags and the current person's name,
 * login and Facebook id are saved and restored across re-creation. A local broadcast receiver,
 * registered only between onResume and onPause, rebuilds the list when a "MessageFromUser"
 * broadcast arrives.
 */
package com.renbevel.beershaker.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.ConversationListFragment;
import com.renbevel.beershaker.fragments.PersonPageViewFragment;
import com.renbevel.beershaker.fragments.SingleConversationFragment;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class MessageBoxActivity extends SherlockFragmentActivity {

	BeerShakerApp appState;
	NetworkConnectionTester networkConnectionTester;
	String currentUserLogin, currentUserName, currentUserFbId;
	/**
	 * Both can be true at once when the person page sits over a conversation; isUserInfoShowing is
	 * checked first wherever both are read.
	 */
	boolean isSingleConversationShowing, isUserInfoShowing;
	private ProgressDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the layout inflates with
		// it.
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_box);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		
		SpannableString s = new SpannableString(getResources().getString(R.string.title_activity_message_box));
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		appState = (BeerShakerApp) getApplication();

		Intent intent = getIntent();
		// A re-created activity keeps its restored fragments and takes back the flags and person;
		// only the list is made again, for its click listener.
		if(savedInstanceState != null) {
			isSingleConversationShowing = savedInstanceState.getBoolean("isSingleConversationShowing");
			isUserInfoShowing = savedInstanceState.getBoolean("isUserInfoShowing");
			currentUserName = savedInstanceState.getString("currentUserName");
			currentUserLogin = savedInstanceState.getString("currentUserLogin");
			currentUserFbId = savedInstanceState.getString("currentUserFbId");
			// A restored single conversation is left in place, so a new list is not put over it.
			if(!isSingleConversationShowing)
				addConversationListFragment();
		}
		else if(intent != null && intent.getAction()!=null) {
			// Only the "OpenSingleConversation" action opens a conversation straight from the
			// extras; any other action falls back to the list.
			if(intent.getAction().equals("OpenSingleConversation")){
				currentUserName = intent.getStringExtra("UserName");
				currentUserLogin = intent.getStringExtra("UserLogin");
				currentUserFbId = intent.getStringExtra("UserFbId");
	
				addSingleConversationFragment(currentUserName, currentUserLogin, currentUserFbId);	
			}
			else
				addConversationListFragment();
			
		}
		else
			addConversationListFragment();


		networkConnectionTester = new NetworkConnectionTester();
		setNetworkConnListener();
				
		// Rebuilds the menu so its visibility matches the flags set above.
		invalidateOptionsMenu();
		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_message_box, menu);

		MenuItem showUserFacebook = menu.findItem(R.id.menu_showUserFacebook);
		MenuItem showUserInfo = menu.findItem(R.id.menu_showUserInfo);
		// Example: person page over a conversation hides the info item and shows Facebook only
		// when the id is not empty; a conversation alone shows only the info item; the list shows
		// neither.
		if(isUserInfoShowing){
			showUserInfo.setVisible(false);
			if (!currentUserFbId.equals(""))
				showUserFacebook.setVisible(true);
		}
		else if(isSingleConversationShowing){
			showUserFacebook.setVisible(false);
			showUserInfo.setVisible(true);
		}
		else {
			showUserFacebook.setVisible(false);
			showUserInfo.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			backButtonFunction();
		}
		else if (id == R.id.menu_createMessage) {
			// no action for this item
		}
		else if (id == R.id.menu_showUserInfo) {
			// The "BeerShaker" login gets no person page, so the item does nothing for it.
			if(!currentUserLogin.equals("BeerShaker")){ 
				if(appState.networkConnected)
					addPersonPageFragment(currentUserName, currentUserLogin);
				else
					networkConnectionTester.showShortNoConnectionDialog(this, "personInfo");	
			}
		}
		else if (id == R.id.menu_showUserFacebook) {
			if(appState.networkConnected) {
				// The dialog stays up while the other activity starts and is dismissed in onResume
				// when the user comes back.
				progressDialog = ProgressDialog.show(this, "", "");
				String facebookScheme = "fb://profile/"+currentUserFbId;
				try {
					// getPackageInfo throws when the Facebook app is not installed, so the catch
					// opens the web profile instead of the app scheme.
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
					startActivity(intent);
				}
				catch(Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.facebook.com/"+currentUserFbId ));
					startActivity(intent);
				}
			}
			else
				networkConnectionTester.showShortNoConnectionDialog(this, "personInfo");	
		}
		return true;
	}

	private void addConversationListFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		ConversationListFragment convList = new ConversationListFragment();
		// Clicking a row opens that user's conversation, which also records the user's name, login
		// and Facebook id.
		convList.setListItemClickedListener(new ConversationListFragment.ListItemClickedListener() {

			@Override
			public void onClick(String userName, String userLogin, String userFbId) {
				currentUserFbId = userFbId;

				addSingleConversationFragment(userName, userLogin, userFbId);
			}
		});

		// The list is added without a back-stack entry, so it stays the base screen that Back pops
		// down to.
		fragtrans.replace(R.id.fragment_conversationView, convList);
		fragtrans.commit();
		invalidateOptionsMenu();
	}

	private void addSingleConversationFragment(String userName, String userLogin, String userFbId){
		// Flags and identity are set before the transaction so the menu rebuilt below reflects the
		// new screen.
		isSingleConversationShowing = true;
		currentUserLogin = userLogin;
		currentUserName = userName;
		currentUserFbId = userFbId;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		SingleConversationFragment sConv = SingleConversationFragment.newInstance(userName, userLogin, userFbId);

		fragtrans.replace(R.id.fragment_conversationView, sConv);
		// The back-stack entry lets backButtonFunction pop this screen.
		fragtrans.addToBackStack(null);
		fragtrans.commit();

		invalidateOptionsMenu();
	}

	private void addPersonPageFragment(String userName, String userLogin){
		// The title shows the person's name here; backButtonFunction puts the normal title back
		// when this page is popped.
		SpannableString s = new SpannableString(userName);
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		getSupportActionBar().setTitle(s);
		isUserInfoShowing = true;
		currentUserLogin = userLogin;
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		PersonPageViewFragment personFragment = PersonPageViewFragment.newInstance(userLogin, userName);

		fragtrans.replace(R.id.fragment_conversationView, personFragment);
		fragtrans.addToBackStack(null);
		fragtrans.commit();

		invalidateOptionsMenu();
	}

	private BroadcastReceiver messageFromUserReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is rebuilt only while it is the screen showing, so an open conversation or
			// person page is not replaced.
			if(!isSingleConversationShowing){
				if(intent.getAction().equals("MessageFromUser"))
					addConversationListFragment();
			}
		}
	};

	/**
	 * Steps back one level. Example: list, then conversation, then person page; the first Back
	 * pops the person page and keeps the conversation flag, so the info item returns; the second
	 * pops the conversation and puts a fresh list in; the third finishes the activity.
	 */
	private void backButtonFunction() {
		if(isUserInfoShowing){
			isUserInfoShowing=false;
			// The pop runs at once, so the conversation is on screen before the menu is rebuilt.
			getSupportFragmentManager().popBackStackImmediate();
			invalidateOptionsMenu();
			SpannableString s = new SpannableString(getResources().getString(R.string.title_activity_message_box));
			s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
			getSupportActionBar().setTitle(s);
		}
		else if(isSingleConversationShowing){
			isSingleConversationShowing=false;
			getSupportFragmentManager().popBackStackImmediate();
			// A new list is added after the pop; addConversationListFragment also rebuilds the
			// menu.
			addConversationListFragment();
			SpannableString s = new SpannableString(getResources().getString(R.string.title_activity_message_box));
			s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
			getSupportActionBar().setTitle(s);
		}
		else
			finish();

	}

	private void setNetworkConnListener(){
		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {

			@Override
			public void onConnSettingsClicked() {
				// Opens the system settings screen with request code 1.
				startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);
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
				// Cancel closes the dialog held by the tester's alert field.
				networkConnectionTester.alert.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Back is routed to backButtonFunction and not passed to super.onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			backButtonFunction();
		    return false;
		}   
		return super.onKeyDown(keyCode, event);
	}   
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putBoolean("isSingleConversationShowing", isSingleConversationShowing);
		outState.putBoolean("isUserInfoShowing", isUserInfoShowing);
		outState.putString("currentUserName", currentUserName);
		outState.putString("currentUserLogin", currentUserLogin);
		outState.putString("currentUserFbId", currentUserFbId);
	}

	@Override
	protected void onResume(){
		// Closes the dialog shown before opening Facebook.
		if(progressDialog!=null)
			progressDialog.dismiss();
		// Registered here and unregistered in onPause, so broadcasts reach the receiver only while
		// the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				messageFromUserReceiver, new IntentFilter("MessageFromUser"));
		invalidateOptionsMenu();
		super.onResume();
	}

	@Override
	protected void onPause(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageFromUserReceiver);		
		super.onPause();
	
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		   // A new intent finishes this instance and starts a fresh one with that intent, with no
		   // transition animation, so onCreate reads the new action and extras.
		   overridePendingTransition(0, 0);
		   intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		   finish();

		   overridePendingTransition(0, 0);
		   startActivity(intent);
		   
		   super.onNewIntent(intent);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
