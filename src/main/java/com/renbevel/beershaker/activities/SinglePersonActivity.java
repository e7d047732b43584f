/*
 * Shows one person's page in a PersonPageViewFragment, using the name, login and Facebook id
 * passed as intent extras. From the action bar the user can open a message conversation or the
 * person's Facebook profile. isSingleConversationShowing records whether the conversation fragment
 * is on top. The menu, the up button and the back key all read this flag, so it must change
 * together with the fragment back stack.
 */
package com.renbevel.beershaker.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.PersonPageViewFragment;
import com.renbevel.beershaker.fragments.SingleConversationFragment;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class SinglePersonActivity extends SherlockFragmentActivity{
	BeerShakerApp appState;
	String currentPersonName;
	String currentPersonLogin;
	String currentPersonFbId;
	/**
	 * True while the conversation fragment sits on the back stack above the person page. It hides
	 * the new-message item and makes back pop the fragment instead of closing the screen.
	 */
	boolean isSingleConversationShowing;
    private ProgressDialog progressDialog;
    NetworkConnectionTester networkConnectionTester;
	
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_beer_style);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_person);
		this.getWindow().setBackgroundDrawableResource(R.drawable.bg);
		appState = (BeerShakerApp)this.getApplication();
		
		 Intent intent = getIntent();
		 String pkg = getPackageName();
		 currentPersonName = intent.getStringExtra(pkg + ".personName" );
		 currentPersonLogin = intent.getStringExtra(pkg + ".personLogin" );
		 currentPersonFbId = intent.getStringExtra(pkg + ".personFbId");
		 
		 SpannableString s = new SpannableString(currentPersonName);
		    s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		    s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		    this.getSupportActionBar().setTitle(s);
		 this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		 networkConnectionTester=new NetworkConnectionTester();
		 setNetworkConnListener();
		 
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragtrans = fm.beginTransaction();
			fragtrans.replace(R.id.fragment_singlePersonView, PersonPageViewFragment.newInstance(currentPersonLogin,currentPersonName ));
			fragtrans.commit();
	 
		 invalidateOptionsMenu();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		  getSupportMenuInflater().inflate(R.menu.activity_single_person, menu);
		  MenuItem newMessage = menu.findItem(R.id.menu_createMessage);
		  MenuItem showUserFacebook = menu.findItem(R.id.menu_showUserFacebook);
		  // Only the items set visible here are shown. New message is shown when no conversation
		  // is open, and the Facebook item only when a non-empty Facebook id was passed.
		  if(!isSingleConversationShowing){
			  newMessage.setVisible(true);
		  }
		  if(!currentPersonFbId.equals("")){
			  showUserFacebook.setVisible(true);
		  }
		  return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	
    	if(itemId == android.R.id.home) {
    		backButtonFunction();
		}
    	else if(itemId == R.id.menu_showUserFacebook) {
			if(appState.networkConnected) {
				// The dialog covers the screen while another app opens; onResume dismisses it when
				// the user returns.
				progressDialog=ProgressDialog.show(SinglePersonActivity.this, "", "");
				String facebookScheme = "fb://profile/" + currentPersonFbId;
				
				try {
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
				    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookScheme));
				    startActivity(intent);
					}
				
				catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/"+currentPersonFbId));
				    startActivity(intent);
					}
			}
			else {
				 // Without a connection nothing is opened; the tester's short dialog is shown,
				 // tagged "personInfo".
				 networkConnectionTester.showShortNoConnectionDialog(SinglePersonActivity.this,"personInfo");
    		 }
    	}
    	else if(itemId == R.id.menu_createMessage) {
    		addSingleConversationFragment(currentPersonName, currentPersonLogin, currentPersonFbId);
			invalidateOptionsMenu();
    	}
		return true;
	}
	
	private void addSingleConversationFragment(String userName, String userLogin, String userFbId){
		// The flag is set before the menu is rebuilt, so onCreateOptionsMenu hides the new-message
		// item.
		isSingleConversationShowing = true;
        FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		
		SingleConversationFragment sConv = SingleConversationFragment.newInstance(userName, userLogin, userFbId);
		fragtrans.replace(R.id.fragment_singlePersonView, sConv);
		// Putting the replace on the back stack is what lets backButtonFunction bring the person
		// page back with popBackStackImmediate.
		fragtrans.addToBackStack(null);
		fragtrans.commit();
		invalidateOptionsMenu();
	}
	
	private void setNetworkConnListener () {
        networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {
                    
                    @Override
                    public void onConnEnabled() {
                            
                    }
                    
                    @Override
                    public void onConnDialog() {

                    }

                    @Override
                    public void onConnSettingsClicked() {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);
                    }

                    @Override
                    public void onConnRepeatClicked() {

                    }

                    @Override
                    public void onConnCancelClicked() {
                            // Cancel closes the dialog held in the tester's alert field. Repeat
                            // and the other callbacks do nothing on this screen.
                            networkConnectionTester.alert.dismiss();
                    }
            });
    }
	
	private void backButtonFunction(){
		if(isSingleConversationShowing==true){
			isSingleConversationShowing=false;
			// The pop runs right away, so the person page is back in place before
			// invalidateOptionsMenu shows the new-message item again.
			getSupportFragmentManager().popBackStackImmediate();
			invalidateOptionsMenu();
		}
		else{
			finish();
		}
	}
	
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
             switch(keyCode) {
             // The hardware back key goes through the same logic as the up button. It returns
             // without calling super, so the activity's own back handling is skipped here.
             case KeyEvent.KEYCODE_BACK:
            	 backButtonFunction();
                     return false;
             }
             return super.onKeyDown(keyCode, event);
     }
	 
	 @Override
	 protected void onResume() {
		 // Closes the dialog left showing after the Facebook profile was opened; it is null if
		 // that was never used.
		 if(progressDialog!=null){
			 progressDialog.dismiss();
		 }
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
