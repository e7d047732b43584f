/*
 * Shows the details of one club, taken from appState.clubList by the index passed in the intent,
 * inside a ClubViewFragment. The action bar offers a favorite toggle, which changes the shared
 * favorite list and saves it, and an up button whose target depends on how the screen was opened.
 */
package com.renbevel.beershaker.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.ClubViewFragment;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class SingleClubViewActivity extends SherlockFragmentActivity {
	BeerShakerApp appState;
	int currentClub;
	boolean isFromWidget;
	/**
	 * One menu item of this pair stands for each favorite state. The code shows one and hides the
	 * other.
	 */
	MenuItem favoriteAdded;
    MenuItem favoriteNotAdded;
	
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_club_view);
		this.getWindow().setBackgroundDrawableResource(R.drawable.bg);
		appState = (BeerShakerApp)this.getApplication();
		 Intent intent = getIntent();
		 String pkg = getPackageName();
		 // Extras are read under keys made from the package name. A missing index falls back to
		 // club 0, and a missing flag counts as opened from a widget.
		 currentClub = intent.getIntExtra(pkg + ".clubIndex", 0);
		 isFromWidget = intent.getBooleanExtra(pkg + ".fromPrize", true);
		 
		 SpannableString s = new SpannableString(appState.clubList[currentClub].name);
		    s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		    s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		    this.getSupportActionBar().setTitle(s);
		 this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragtrans = fm.beginTransaction();
			fragtrans.replace(R.id.fragment_singleClubView, ClubViewFragment.newInstance(currentClub,0));
			fragtrans.commit();
			
		 invalidateOptionsMenu();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_single_club_view, menu);
		favoriteAdded = menu.findItem(R.id.menu_favorite_full);
        favoriteNotAdded = menu.findItem(R.id.menu_favorite_empty);
          
        // Only the item matching the club's current favorite state is made visible here.
        if(appState.favoriteIds.contains(appState.clubList[currentClub].id)){
                favoriteAdded.setVisible(true);
        }
        else{
                favoriteNotAdded.setVisible(true);
        }
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	if (itemId == android.R.id.home) {
			// When opened from a widget, up starts BrowseClubsActivity in a new, cleared task, so
			// the user lands in the club list rather than on whatever screen was underneath.
			// Otherwise the screen simply closes.
			if(isFromWidget){
				Intent intent = new Intent(this, BrowseClubsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else {
				finish();
			}
		}
    	else if(itemId == R.id.menu_favorite_empty){
    		appState.addFavoriteClub(appState.clubList[currentClub].id);
            favoriteNotAdded.setVisible(false);
            favoriteAdded.setVisible(true);
            // The list is saved after each toggle, so the change lasts even if the screen is
            // closed right away.
            appState.saveFavoriteClubList();
    	}
    	else if(itemId == R.id.menu_favorite_full){
    		appState.removeFavoriteClub(appState.clubList[currentClub].id);
            favoriteNotAdded.setVisible(true);
            favoriteAdded.setVisible(false);
            appState.saveFavoriteClubList();
    	}
		 
		 return true;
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
