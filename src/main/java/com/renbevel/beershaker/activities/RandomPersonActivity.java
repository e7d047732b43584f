/*
 * Shows one randomly drawn user. onCreate asks the server for a random person through a
 * ServerTransfer, and the listener installed by setServerTransfer reads the reply's TAG. A
 * random-person reply fills currentUserName, currentUserLogin and currentUserFbId and places a
 * PersonPageViewFragment in the fragment_randomPersonView container; an invitation reply is the
 * other case handled. The mode extra decides what the invite button does: in "prize" mode it sends
 * an invitation, and on status 1 it stores the invited person and returns to PrizesActivity; in
 * any other mode it swaps in a SingleConversationFragment on the back stack. The up button and the
 * hardware back key both go through backButtonFunction.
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
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.PersonPageViewFragment;
import com.renbevel.beershaker.fragments.SingleConversationFragment;
import com.renbevel.beershaker.utils.BeerShakerPerson;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;
import com.renbevel.beershaker.utils.TypefaceSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class RandomPersonActivity extends SherlockFragmentActivity {
	
	BeerShakerApp appState;

	PersonPageViewFragment personFragment;
	
	String currentUserLogin;
	String currentUserName;
	String currentUserFbId;
	
	/**
	 * Value of the "<package>.mode" extra. Code below calls mode.equals directly, so the starting
	 * intent is expected to supply it.
	 */
	String mode;
	
	/**
	 * True while the conversation fragment replaces the person page. While set, the create-message
	 * item stays hidden and back pops the fragment instead of finishing the activity.
	 */
	boolean isSingleConversationShowing;
	
	View progressBar;
	View randomPersonView;
	
	/**
	 * Blank spinner shown while a Facebook intent or an invitation request is pending. It is
	 * dismissed by a status 1 invitation reply and in onResume.
	 */
	private ProgressDialog progressDialog;
	
	NetworkConnectionTester networkConnectionTester;
	
	ServerTransfer serverTransfer;
	
	/**
	 * Set once the random-person reply has been parsed. Until then onCreateOptionsMenu makes no
	 * item visible, and currentUserFbId may still be null.
	 */
	boolean isRandomPersonDataDownloaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme must be applied before super.onCreate and setContentView so the views inflate
		// with it.
		setTheme(R.style.Theme_beer_style);
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_random_person);
		
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		
		// The title gets the segoeui TypefaceSpan and bold over its full length. The same styling
		// is reused for the person's name once it arrives.
		SpannableString s = new SpannableString(this.getResources().getString(R.string.title_activity_random_person));
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan( new StyleSpan(Typeface.BOLD),0,s.length(),0);
		getSupportActionBar().setTitle(s);
		
		Intent intent = getIntent();
        String packageN = this.getPackageName();
        
        mode = intent.getStringExtra(packageN+".mode");
        
        appState = (BeerShakerApp)getApplication();
        
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressBar = findViewById(R.id.RandomPersonView_ProgressBar);
		randomPersonView = findViewById(R.id.fragment_randomPersonView);
		
		networkConnectionTester = new NetworkConnectionTester();
		
		// Both helpers must run before the request below, because the reply is delivered to the
		// listener set on serverTransfer.
		setNetworkConnListener();
		setServerTransfer();
		
		// The request is asynchronous. Its result arrives in the listener's onReceive carrying the
		// getRandomPerson TAG.
		serverTransfer.getRandomPerson(this,appState.userName,appState.apiKey);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_random_person, menu);
        
        MenuItem item = menu.findItem(R.id.menu_createMessage);
        MenuItem itemShowUserFacebook = menu.findItem(R.id.menu_showUserFacebook);
        
        // Items are only ever made visible here, never hidden, so their default visibility comes
        // from the menu resource. The message item needs no open conversation, and the Facebook
        // item needs a non-empty UserFbId.
        if (isRandomPersonDataDownloaded)
        {
            if (!isSingleConversationShowing)
                item.setVisible(true);
            if (!currentUserFbId.equals(""))
                itemShowUserFacebook.setVisible(true);
        }
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == android.R.id.home)
        {
            backButtonFunction();
        }
        else if (id== R.id.menu_showUserFacebook)
        {
            if (appState.networkConnected)
            {
            	// This dialog is dismissed in onResume when the user returns from the app or
            	// browser.
            	progressDialog = ProgressDialog.show(this, "", "");
            	
                String facebookUrl = "https://www.facebook.com/";
                String facebookUrlPages = "fb://profile/";
                
                try {
                	
                    // open the profile in the Facebook app if it is installed
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    
                    String facebookID = facebookUrlPages + currentUserFbId;
                    
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookID));
                    startActivity(facebookIntent);
                } 
                catch (Exception e)
                {
                	Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl+currentUserFbId));
                    startActivity(facebookIntent);
                }
            }
            else
            {
                networkConnectionTester.showShortNoConnectionDialog(this, "personInfo");
            }
        }
        else if (id == R.id.menu_createMessage)
        {
            // Arguments are passed in the order name, login, Facebook id.
            addSingleConversationFragment(currentUserName,currentUserLogin,currentUserFbId);
            
            invalidateOptionsMenu();
        }
        
        return true;
    }
	
	/**
	 * Replaces the container's content without adding to the back stack, so pressing back from the
	 * person page finishes the activity.
	 */
	private void addRandomPersonFragment(String userLogin,String userName)
    {
    	FragmentManager fm = getSupportFragmentManager();
    	
        FragmentTransaction fragtrans = fm.beginTransaction();
        
        personFragment = PersonPageViewFragment.newInstance(userLogin,userName);
        // Runs when the fragment reports its own data loaded. It enlarges the fragment's
        // parentView and reveals its random-action buttons and divider.
        personFragment.setPersonDataDownloadedListener(new PersonPageViewFragment.PersonDataDownloadedListener() 
        {
			
			@Override
			public void onDataDownloaded() 
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) personFragment.parentView.getLayoutParams();

				// 390dp converted to pixels
				float scale = getApplicationContext().getResources().getDisplayMetrics().density;
				// For example, density 2.0 gives 390 * 2 + 0.5 = 780.5, which is cast to 780 px.
				// The +0.5 makes the cast round to the nearest pixel instead of truncating.
				int pixels = (int) (390 * scale + 0.5f);

				params.height = pixels;
				personFragment.parentView.setLayoutParams(params);
				
				personFragment.randomButtons.setVisibility(View.VISIBLE);
				personFragment.randomDivider.setVisibility(View.VISIBLE);
			}
		});
        
        fragtrans.replace(R.id.fragment_randomPersonView, personFragment);
        fragtrans.commit();
    }
	
	private void addSingleConversationFragment(String userName, String userLogin, String userFbId)
    {
        // The flag is set before the transaction so the menu rebuilt by invalidateOptionsMenu
        // hides the create-message item. addToBackStack(null) lets backButtonFunction pop back to
        // the person page.
        isSingleConversationShowing = true;
        
    	FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction fragtrans = fm.beginTransaction();

        SingleConversationFragment sConv = SingleConversationFragment.newInstance(userName,userLogin,userFbId);

        fragtrans.replace(R.id.fragment_randomPersonView, sConv);

        fragtrans.addToBackStack(null);

        fragtrans.commit();
        
        invalidateOptionsMenu();
    }
	
	private void setServerTransfer()
    {
    	// Each call replaces serverTransfer with a new instance and listener. It is called again
    	// before the invite and redraw requests so their replies reach this handler.
    	serverTransfer = new ServerTransfer();
        serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {

            @Override
            public void onReceive(JSONObject jsonObject) 
            {
                // A null reply leaves the screen and all fields unchanged.
                if (jsonObject != null)
                {
                	String getRandomPersonTAG = RandomPersonActivity.this.getResources().getString(R.string.TAG_getRandomPerson);
                	String invitePersonTAG = RandomPersonActivity.this.getResources().getString(R.string.TAG_invitePersonForPrize);
                	
                	String receivedTAG;
                	
                	
                	try 
                	{
						// A missing key or a wrong type throws JSONException, which ends
						// processing of the reply. Fields assigned before the failing getter keep
						// their new values.
						receivedTAG = jsonObject.getString("TAG");
						
						if (receivedTAG.equals(getRandomPersonTAG))
		                {
		                	
		                	currentUserName = jsonObject.getString("RandomPersonName");
		                	currentUserLogin = jsonObject.getString("RandomPersonLogin");
		                	currentUserFbId = jsonObject.getString("UserFbId");
		                	
		                	// Set before invalidateOptionsMenu so the rebuilt menu sees the
		                	// downloaded data.
		                	isRandomPersonDataDownloaded = true;
		                	
		                	addRandomPersonFragment(currentUserLogin,currentUserName);
		                	
		                	// Swaps the loading indicator for the fragment container.
		                	progressBar.setVisibility(View.GONE);
		                	randomPersonView.setVisibility(View.VISIBLE);
		                	
		                	SpannableString s = new SpannableString(currentUserName);
		                	s.setSpan(new TypefaceSpan(RandomPersonActivity.this, "segoeui"), 0, s.length(), 0);
		                	s.setSpan( new StyleSpan(Typeface.BOLD),0,s.length(),0);
		                	getSupportActionBar().setTitle(s);
		                	
		                	invalidateOptionsMenu();
		                }
		                
		                if (receivedTAG.equals(invitePersonTAG))
		                {
		                	int invitationStatus = jsonObject.getInt("Status");
		                	
		                	// Only status 1 is acted on; any other value changes nothing here.
		                	if (invitationStatus == 1)
		                	{
		                		progressDialog.dismiss();
		                		
		                		if (mode.equals("prize"))
		                		{
		                			// The person is saved to the app state before leaving.
		                			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing PrizesActivity in
		                			// the task and closes the activities above it, this one
		                			// included.
		                			BeerShakerPerson invitedPerson = new BeerShakerPerson(currentUserLogin,currentUserName,currentUserFbId);
		                			appState.saveInvitedPerson(invitedPerson);
		                				
		                			Intent intent = new Intent(RandomPersonActivity.this,PrizesActivity.class);
	                				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                				startActivity(intent);
		                		}
		                		else if (mode.equals("menu"))
		                		{
		                		}

		                	}
		                }
					}
                	catch (JSONException e) {}
                    
                } 
            }
        });
    }

	public void inviteRandomPersonClicked (View view)
    {
		if (mode.equals("prize"))
		{
			if (appState.networkConnected)
			{
				// The person page's request took over the shared listener; the reply comes back here.
				setServerTransfer();
				// This dialog is dismissed when the status 1 invitation reply arrives.
				progressDialog = ProgressDialog.show(this, "", "");
				serverTransfer.invitePersonForPrize(this, appState.userName, appState.apiKey, currentUserLogin);
			}
			else
			{
				networkConnectionTester.showShortNoConnectionDialog(this, "invitePerson");
			}
		}
		else
		{
			addSingleConversationFragment(currentUserName,currentUserLogin,currentUserFbId);
        	
        invalidateOptionsMenu();
		}
    }
	
	/**
	 * Draws a new person by restarting this activity with its own intent. onCreate then repeats
	 * the request, and the mode extra is kept.
	 */
	public void drawRandomPersonAgainClicked (View view)
	{
		if (appState.networkConnected)
        {
			setServerTransfer();
			
			// restart the activity without animation to draw a new person
			Intent intent = getIntent();
			// Calling overridePendingTransition(0, 0) around both finish and startActivity,
			// together with the NO_ANIMATION flag, suppresses both the closing and the opening
			// animation.
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			
			overridePendingTransition(0, 0);
			startActivity(intent);
        }
        else
        {
            networkConnectionTester.showShortNoConnectionDialog(this, "randomPerson");
        }
	}
	
	private void setNetworkConnListener()
    {
        // Only two callbacks act: settings opens the system settings screen with request code 1,
        // and cancel dismisses the tester's alert.
        networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener(){

            @Override
            public void onConnEnabled() {}

            @Override
            public void onConnSettingsClicked() 
            {
                startActivityForResult( new Intent(android.provider.Settings.ACTION_SETTINGS), 1);
            }

            @Override
            public void onConnCancelClicked() 
            {
                networkConnectionTester.alert.dismiss();
            }

            @Override
            public void onConnRepeatClicked() {}

            @Override
            public void onConnDialog() {

            }});
    }
	
	private void backButtonFunction()
    {
        if (isSingleConversationShowing)
        {
            isSingleConversationShowing=false;
            // popBackStackImmediate runs synchronously, so the person page is back before the menu
            // is rebuilt.
            getSupportFragmentManager().popBackStackImmediate();
            
            invalidateOptionsMenu();
        }
        else
        {
        	finish();
        }
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b=false;
        
	    // The back key goes to backButtonFunction and never reaches super, so the default finish
	    // does not run. Every other key is passed to super.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	        backButtonFunction();
	    } 
	    else 
	    {
	        b=super.onKeyDown(keyCode, event);
	    }
	    return b;
	    }
	
	@Override 
	protected void onResume()
	{
		// Clears a spinner still showing after returning, for example from the Facebook profile.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
	    super.onResume();
	}
	
	@Override
	public void onStart() 
	{
	  super.onStart();
	  // Starts the EasyTracker analytics session, which onStop closes.
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() 
	{
	   super.onStop();  
	  EasyTracker.getInstance().activityStop(this); 
	}
}
