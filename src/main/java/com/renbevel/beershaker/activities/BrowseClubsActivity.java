/*
 * Lets the user browse clubs through three tabs inside one fragment container: an alphabetical
 * list, a favourites list and a random sequence. The user can also toggle the shown club as a
 * favourite from the action bar. Tapping a list entry, or choosing the random tab, replaces the
 * list with a ClubPager added to the back stack. Page listeners keep currentClub as an index into
 * appState.clubList whichever list is paged, and the favourite menu items read it. The static
 * flags isClubShowing and randomIsClubShowing decide which menu items show and what back does,
 * while listMode picks the list and when favourite changes are saved.
 */
package com.renbevel.beershaker.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.ClubListFragment;
import com.renbevel.beershaker.fragments.ClubPager;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class BrowseClubsActivity extends SherlockFragmentActivity {
	
	// Global variables
	NetworkConnectionTester networkConnectionTester;
	BeerShakerApp appState;
	MenuItem favoriteNotAdded;
	MenuItem favoriteAdded;
	Button tabButton1;
	Button tabButton2;
	Button tabButton3;
	/**
	 * Static, so the values are shared across instances and outlive the activity; onCreate resets
	 * both through tab1Clicked.
	 */
	public static boolean isClubShowing;
	public static boolean randomIsClubShowing;
	/**
	 * 0 - alpha
	 * 1 - favorite
	 */
	int listMode;
	
	/**
	 * Index of currently in ViewPager presented club
	 */
	int currentClub;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Prepare beer style
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_clubs);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		// Hide the progress indicator in the action bar
		setSupportProgressBarIndeterminateVisibility(false);
	
		// Initialize variables
		appState = ((BeerShakerApp) this.getApplication());
		tabButton1 = (Button) findViewById(R.id.tab1);
		tabButton2 = (Button) findViewById(R.id.tab2);
		tabButton3 = (Button) findViewById(R.id.tab3);

		// Connection tester init
		networkConnectionTester = new NetworkConnectionTester();
		setNetworkConnListener();

		isClubShowing = false;

		// Show the Up button on action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Draw UI
		addClubListFragment(0);
		listMode = 0;
		// tab1Clicked styles the tabs, resets both flags and replaces the list fragment set just
		// above with a new alphabetical one.
		tab1Clicked(tabButton1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Runs at first display and again after each invalidateOptionsMenu call, made when a pager
		// opens or a page changes.
		getSupportMenuInflater().inflate(R.menu.browse_clubs_menu, menu);
		
		// With a club showing, only the item matching whether clubList[currentClub] is a favourite
		// is made visible, so currentClub must hold a clubList index by then.
		favoriteAdded = menu.findItem(R.id.menu_favorite_full);
		favoriteNotAdded = menu.findItem(R.id.menu_favorite_empty);

		// Draw UI only if clubs are visible
		if (isClubShowing) {
			//Set visible favorite and not hide it if needed
			if(appState.favoriteIds.contains(appState.clubList[currentClub].id))
				favoriteAdded.setVisible(true);
			else
				favoriteNotAdded.setVisible(true);
		} else {
			// With no club shown, both favourite items are hidden and the title returns to the
			// screen's name, replacing a club name set by a pager.
			favoriteNotAdded.setVisible(false);
			favoriteAdded.setVisible(false);
			setActionBarTitle(getResources().getString(R.string.activity_browse_clubs));
		}
		return true;
	}

	// Manage clicked items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home)
			backButtonFunction();		
		else if(id == R.id.menu_favorite_empty) {
			// currentClub is a clubList index in every mode, so the id is always read from
			// clubList.
			appState.addFavoriteClub(appState.clubList[currentClub].id);
		    favoriteNotAdded.setVisible(false);
			favoriteAdded.setVisible(true);
			// In favourites mode the change is not saved here; backButtonFunction saves it before
			// rebuilding the list. Other modes save at once.
			if(listMode != 1) appState.saveFavoriteClubList();
		}
		else if(id == R.id.menu_favorite_full) {
			appState.removeFavoriteClub(appState.clubList[currentClub].id);
			favoriteNotAdded.setVisible(true);
			favoriteAdded.setVisible(false);
			if(listMode != 1) appState.saveFavoriteClubList();
		}
		return true;
	}

	// Set proper title in action bar - in case of different title
	private void setActionBarTitle(String titleText) {
		SpannableString title = new SpannableString(titleText);
		title.setSpan(new TypefaceSpan(this, "segoeui"), 0, title.length(), 0);
		title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
		getSupportActionBar().setTitle(title);
	}

	// Set proper title in tabs - in case of different titles and picked one
	// State
	private void addTabText(Button tab, String titleText, int color) {
		// Styles the full text in segoeui, bold and the given ARGB colour; the chosen tab gets
		// white 0xffffffff and the others grey 0xffB3B3B3, at 13 scaled pixels.
		SpannableString title = new SpannableString(titleText);
		title.setSpan(new TypefaceSpan(this, "segoeui"), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setSpan(new ForegroundColorSpan(color), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tab.setText(title);
		tab.setTextSize(13);
		tab.setGravity(Gravity.CENTER);
	}

	// Show alpha clubs list
	public void tab1Clicked(View v) {
		// Each tab handler restyles all three buttons so that only the chosen one is white and
		// selected.
		addTabText(tabButton1, getResources().getString(
				R.string.activity_browse_clubs_tab_alpha), 0xffffffff);
		tabButton1.setSelected(true);
		addTabText(tabButton2, getResources().getString(
				R.string.activity_browse_clubs_tab_favorite), 0xffB3B3B3);
		tabButton2.setSelected(false);
		addTabText(tabButton3, getResources().getString(
				R.string.activity_browse_clubs_tab_random), 0xffB3B3B3);
		tabButton3.setSelected(false);
		isClubShowing = false;
		randomIsClubShowing = false;
		listMode = 0;
		addClubListFragment(listMode);
	}

	// Show favorite clubs list
	public void tab2Clicked(View v) {
		 addTabText(tabButton1, getResources().getString(
				R.string.activity_browse_clubs_tab_alpha), 0xffB3B3B3);
		 tabButton1.setSelected(false);
		 addTabText(tabButton2, getResources().getString(
				R.string.activity_browse_clubs_tab_favorite), 0xffffffff);
		 tabButton2.setSelected(true); 
		 addTabText(tabButton3, getResources().getString(
				R.string.activity_browse_clubs_tab_random), 0xffB3B3B3); 
		 tabButton3.setSelected(false);
		 isClubShowing = false;
		 randomIsClubShowing = false;
		 listMode = 1;
		 addClubListFragment(listMode); 
	}

	/**
	 * Opens the random pager at once instead of a list. prepareRandomClubList must run first
	 * because the pager opener reads randomClubList from index 0. listMode keeps the value the
	 * previous tab set, so favourite saving follows that tab's rule.
	 */
	public void tab3Clicked(View v) {
		 addTabText(tabButton1, getResources().getString(
				R.string.activity_browse_clubs_tab_alpha), 0xffB3B3B3);
		 tabButton1.setSelected(false);
		 addTabText(tabButton2, getResources().getString(
				R.string.activity_browse_clubs_tab_favorite), 0xffB3B3B3); 
		 tabButton2.setSelected(false); 
		 addTabText(tabButton3, getResources().getString(
				R.string.activity_browse_clubs_tab_random), 0xffffffff); 
		 tabButton3.setSelected(true);
		 
		 //Prepare new random list
		 appState.prepareRandomClubList();
		 //Show random club from randomClubList, starts from 0 index
		 openRandomClubPagerFragment();
		 // Set after opening so the back step returns to the alphabetical tab instead of popping
		 // the back stack.
		 randomIsClubShowing = true;
	}

	// Clubs list fragment
	public void addClubListFragment(int listMode) {
		// Stored so the click listener below and the back step use the mode of the list last
		// shown.
		this.listMode = listMode;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		ClubListFragment clubListFragment = ClubListFragment.create(listMode);
		clubListFragment
				.setListItemClickedListener(new ClubListFragment.ListItemClickedListener() {

					@Override
					public void onClick(int position) {
						// The listener checks the activity's current listMode when tapped, not the
						// value used to create it, so the position is a clubList index in mode 0
						// and a favourite index in mode 1.
						if(BrowseClubsActivity.this.listMode == 0)
							openClubPagerFragment(position);
						else if(BrowseClubsActivity.this.listMode == 1)
							openFavoriteClubPagerFragment(position);
					}
				});

		// The list is not added to the back stack; only pagers are, so popping removes a pager.
		fragmentTransaction.replace(R.id.fragment_clubsBrowser,
				clubListFragment);
		fragmentTransaction.commit();
	}

	// Clubs pages fragment
	public void openClubPagerFragment(int clubIndex) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// The second argument of openAt is 0 here, 1 for favourites and 2 for random, as the three
		// openers show.
		ClubPager clubPagerFragment = ClubPager.openAt(clubIndex, 0);
		setActionBarTitle(appState.clubList[clubIndex].name);
		// In alphabetical mode the pager position is itself a clubList index, so no id lookup is
		// needed.
		currentClub = clubIndex;

		clubPagerFragment.setPageChangeListener(new ClubPager.PageChangeListener() {

					@Override
					public void onPageChange(int position) {
						currentClub = position;
						setActionBarTitle(appState.clubList[currentClub].name);
						// Rebuilds the menu so the favourite icon follows the newly shown club.
						invalidateOptionsMenu();
					}
				});

		fragmentTransaction.replace(R.id.fragment_clubsBrowser,	clubPagerFragment);
		fragmentTransaction.addToBackStack(null);
		// Set before the menu is invalidated so its rebuild sees a club showing and offers a
		// favourite item.
		isClubShowing = true;
		invalidateOptionsMenu();
		fragmentTransaction.commit();

	}
	
	// Favorite clubs pages fragment 
	public void openFavoriteClubPagerFragment(int clubIndex) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		ClubPager clubPagerFragment = ClubPager.openAt(clubIndex, 1);
		setActionBarTitle(appState.favoriteClubList[clubIndex].name);
		// clubIndex is a position in favoriteClubList, so the club's id is mapped back to its
		// clubList index. Example: favourite position 2 holding a club with id 15 sets currentClub
		// to wherever id 15 sits in clubList.
		currentClub = appState.getClubIndexById(appState.favoriteClubList[clubIndex].id);

		clubPagerFragment.setPageChangeListener(new ClubPager.PageChangeListener() {

					@Override
					public void onPageChange(int position) {
						currentClub = appState.getClubIndexById(appState.favoriteClubList[position].id);
						setActionBarTitle(appState.favoriteClubList[position].name);
						invalidateOptionsMenu();
					}
				});

		fragmentTransaction.replace(R.id.fragment_clubsBrowser,	clubPagerFragment);
		fragmentTransaction.addToBackStack(null);
		isClubShowing = true;
		invalidateOptionsMenu();
		fragmentTransaction.commit();
	}
	
	// Random clubs pages fragment
	public void openRandomClubPagerFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// Random paging always starts at the first entry of randomClubList.
		int startIndex = 0;
		ClubPager clubPagerFragment = ClubPager.openAt(startIndex, 2);
		setActionBarTitle(appState.randomClubList[startIndex].name);
		currentClub = appState.getClubIndexById(appState.randomClubList[startIndex].id);

		clubPagerFragment.setPageChangeListener(new ClubPager.PageChangeListener() {

					@Override
					public void onPageChange(int position) {
						currentClub = appState.getClubIndexById(appState.randomClubList[position].id);
						setActionBarTitle(appState.randomClubList[position].name);
						invalidateOptionsMenu();
					}
				});

		fragmentTransaction.replace(R.id.fragment_clubsBrowser,	clubPagerFragment);
		fragmentTransaction.addToBackStack(null);
		isClubShowing = true;
		invalidateOptionsMenu();
		fragmentTransaction.commit();
	}

	private void setNetworkConnListener() {
		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {
			@Override
			public void onConnSettingsClicked() {
				// Opens the system Settings screen with request code 1.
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
				// Only the settings and cancel callbacks act; cancel closes the tester's dialog.
				networkConnectionTester.alert.dismiss();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		backButtonFunction();
	}
	
	private void backButtonFunction() {
		// Three cases: a random pager returns to the alphabetical tab. Any other pager is popped,
		// favourites are saved and the current mode's list is rebuilt. With no club shown, the
		// user goes to UserHomeActivity in a cleared task and this activity finishes.
		if (isClubShowing) {
			if(randomIsClubShowing) {
				randomIsClubShowing = false;
				tab1Clicked(tabButton1);//Show alphabetical list
			}
			else {
				getSupportFragmentManager().popBackStackImmediate();
				// Saved here before the list is rebuilt, since the menu handler skips saving in
				// favourites mode.
				appState.saveFavoriteClubList();
				addClubListFragment(listMode);
			}
		} else {
			Intent intent = new Intent(this, UserHomeActivity.class);
    	    // CLEAR_TASK only takes effect together with NEW_TASK, so the home activity becomes
    	    // the root of a fresh task.
    	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    	                    Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}
	
	//Tracking
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts and stops in step with the activity's visible lifetime.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
}
