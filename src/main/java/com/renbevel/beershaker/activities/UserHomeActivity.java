/*
 * Home screen shown after sign-in. On first launch (app state not yet registered) it shows a
 * progress dialog and downloads the clubs. When they arrive they are stored and persisted,
 * registration is saved, the alarms are scheduled and the ad and probability-list fragments are
 * added. Registered users get the two fragments at once. A left sliding menu holds a freshly built
 * menu fragment, and the action bar title is the user's city. The options menu shows one prize
 * item chosen from the prize status and connection state. Two local broadcast receivers, live only
 * between onResume and onPause, redraw that menu and rebuild the club list.
 */
package com.renbevel.beershaker.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.AdViewFragment;
import com.renbevel.beershaker.fragments.MostProbabilityClubListFragment;
import com.renbevel.beershaker.menufragments.UserHomeMenuFragment;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ClubDownloader;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.TypefaceSpan;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class UserHomeActivity extends SlidingFragmentActivity {
	BeerShakerApp appState;
	NetworkConnectionTester networkConnectionTester;
	SlidingMenu slidingMenu;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in force when the window and its views
		// are created.
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_home);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		getSupportActionBar().setHomeButtonEnabled(true);
		appState = ((BeerShakerApp) getApplication());
		appState.setGCMWiFiAlarm();
		setSlidingMenu();

		// The tester must exist before setNetworkConnListener, which does nothing when it is null.
		networkConnectionTester = new NetworkConnectionTester();
		setNetworkConnListener();

		String message = getResources().getString(
				R.string.activity_user_home_downloadingData);
		// If not registered then register and download data
		if (!appState.registered) {
			// progressDialog is only assigned on this first-launch path and stays null otherwise,
			// which is why onDestroy checks it for null.
			progressDialog = ProgressDialog.show(this, "", message);
			ClubDownloader clubDownloader = new ClubDownloader();
			clubDownloader.setDownloadListener(new ClubDownloader.DownloadListener() {
				@Override
				public void onReceiveClubs(Club[] clubs) {
					// Order matters: the list is kept in memory and written to storage, then
					// registered is set and saved, so the next onCreate takes the else branch
					// below.
					appState.clubList = clubs;
					appState.saveClubList(clubs);
					appState.registered = true;
					appState.savePrefs();
					// This runs on the downloader's callback. If the activity has already gone,
					// onDestroy has closed the dialog and no fragments are added to it.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();

						addAdFragment();
						addMostProbabilityClubListFragment();
					}
					// Alarms are scheduled only once club data exists.
					appState.setWidgetUpdateAlarm();
					appState.setGCMWiFiAlarm();

					// If menu is hidden open it to show prize or toast with dialog
					if (!slidingMenu.isMenuShowing())
						toggle();
				}

				@Override
				public void onSingleAdDownloaded(Club club) {
				}

			});
			// The listener is attached before the download starts; onReceiveClubs is called later
			// through it.
			clubDownloader
					.downloadClubs(this, appState.userName, appState.apiKey);
		} else {
			// Already registered: the club data is expected in app state, so both fragments can be
			// placed now.
			addAdFragment();
			addMostProbabilityClubListFragment();
		}

		SpannableString s = new SpannableString(appState.city);
		// Both spans cover the whole title, from 0 to its length, with no span flags.
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		// Update the action bar title with the TypefaceSpan instance
		getSupportActionBar().setTitle(s);

	}

	/**
	 * The behind view is set before updateSlidingMenu places its fragment, and the menu is
	 * configured afterwards through getSlidingMenu.
	 */
	public void setSlidingMenu() {
		setBehindContentView(R.layout.menu_frame);
		updateSlidingMenu();

		slidingMenu = getSlidingMenu();
		slidingMenu.setMode(SlidingMenu.LEFT);
		// With margin touch mode the menu opens only by a swipe starting near the screen edge, not
		// anywhere on the content.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		// The action bar stays fixed while the content slides.
		setSlidingActionBarEnabled(false);

	}

	/**
	 * Builds a new menu fragment each time and replaces whatever occupies the menu frame. It is
	 * called from setSlidingMenu and from every onCreateOptionsMenu, so each menu invalidation
	 * rebuilds the sliding menu's contents. A tap on one of its items toggles the menu.
	 */
	private void updateSlidingMenu() {
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		UserHomeMenuFragment mFrag = new UserHomeMenuFragment();
		mFrag.setListItemClickedListener(new UserHomeMenuFragment.MenuListItemClickedListener() {

			@Override
			public void onClick() {
				toggle();

			}
		});
		t.replace(R.id.menu_userHomeFrame, mFrag);
		t.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All six prize items are inflated; the chain below picks which is visible.
		getSupportMenuInflater().inflate(R.menu.home_menu, menu);	
		MenuItem prizes = menu.findItem(R.id.menu_prizes);
		MenuItem confirmedPrize = menu.findItem(R.id.menu_confirmedPrize);
		MenuItem emptyPrizes = menu.findItem(R.id.menu_emptyPrizes);
		MenuItem missedPrize = menu.findItem(R.id.menu_missedPrize);
		MenuItem noConn = menu.findItem(R.id.menu_noConn);
		MenuItem newPrize = menu.findItem(R.id.menu_new_prize);
		// Rebuilt here so the sliding menu reflects app state each time a broadcast or onResume
		// invalidates the options menu.
		updateSlidingMenu();
		
		// A pending message opens the sliding menu if it is closed.
		if (appState.isNewMessage) {
			if (!slidingMenu.isMenuShowing())
				toggle();
		}

		// prizeStatus must not be null, since equals is called on it. "Active" and "Missed" are
		// tested before the connection check, so they show even offline. Any later status shows
		// the no-connection item when offline; for example "NoPrize" while disconnected shows
		// noConn, not emptyPrizes. An unmatched status changes no visibility.
		if (appState.prizeStatus.equals("Active")) { //ACTIVE PRIZE
			confirmedPrize.setVisible(true);
			prizes.setVisible(false);
			emptyPrizes.setVisible(false);
			missedPrize.setVisible(false);
			noConn.setVisible(false);
			newPrize.setVisible(false);
		} else if (appState.prizeStatus.equals("Missed")) { //MISSED PRIZE
			prizes.setVisible(false);
			emptyPrizes.setVisible(false);
			missedPrize.setVisible(true);
			noConn.setVisible(false);
			newPrize.setVisible(false);
			confirmedPrize.setVisible(false);
		} else if (!appState.networkConnected) { //NO CONN
			prizes.setVisible(false);
			emptyPrizes.setVisible(false);
			missedPrize.setVisible(false);
			noConn.setVisible(true);
			newPrize.setVisible(false);
			confirmedPrize.setVisible(false);
		} else if (appState.prizeStatus.equals("NoPrize")) { //NO PRIZE
			prizes.setVisible(false);
			emptyPrizes.setVisible(true);
			missedPrize.setVisible(false);
			noConn.setVisible(false);
			newPrize.setVisible(false);
			confirmedPrize.setVisible(false);
		} else if (appState.prizeStatus.equals("NotConfirmed")) { //NEW PRIZE (BEFORE CONFIRMATION)
			prizes.setVisible(false);
			emptyPrizes.setVisible(false);
			missedPrize.setVisible(false);
			noConn.setVisible(false);
			newPrize.setVisible(true);
			confirmedPrize.setVisible(false);
		} else if (appState.prizeStatus.equals("AlreadySeen")) { //PRIZE THAT USER HAS ALREADY SEEN
			prizes.setVisible(true);
			emptyPrizes.setVisible(false);
			missedPrize.setVisible(false);
			noConn.setVisible(false);
			newPrize.setVisible(false);
			confirmedPrize.setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home icon opens or closes the sliding menu.
		if (id == android.R.id.home) {
				toggle();
		}
		
		else if (id == R.id.menu_prizes 
				|| id ==R.id.menu_emptyPrizes
				|| id == R.id.menu_confirmedPrize 
				|| id == R.id.menu_missedPrize
				|| id == R.id.menu_new_prize 
				|| id== R.id.menu_noConn) {
			Intent intent = new Intent(this, PrizesActivity.class);
			startActivity(intent);

		} else if (id == R.id.menu_promotionList) {
			Intent intent = new Intent(this, BrowsePromotionsActivity.class);
			startActivity(intent);
		}
		// Returns true for every id, including ids matched by no branch.
		return true;
	}

	/**
	 * replace, not add, so repeated calls swap the ad fragment instead of stacking copies.
	 * commitAllowingStateLoss lets the call from the download callback go through after the state
	 * has been saved.
	 */
	public void addAdFragment() {
		FragmentManager fm = getSupportFragmentManager();
		AdViewFragment adView = new AdViewFragment();
		adView.setAdClickedListener(new AdViewFragment.AdClickedListener() {

			@Override
			public void onClick(int position) {
				Intent intent = new Intent(getApplicationContext(),
						SingleClubViewActivity.class);
				String pkg = getPackageName();
				// The extra name is the package name plus ".clubIndex" and carries the tapped
				// position; the receiving screen must read the same key.
				intent.putExtra(pkg + ".clubIndex", position);
				startActivity(intent);
			}

		});
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_AdContent, adView);
		// The first-launch download may end while the screen is stopped; a lost state only
		// matters on a restore, and onCreate adds both fragments again then.
		ft.commitAllowingStateLoss();

	}

	/**
	 * Called from onCreate, the download callback, each onResume with a club list, and the
	 * ClubsPropabilityUpdate broadcast. Each call replaces the list fragment with a new one built
	 * from current data.
	 */
	public void addMostProbabilityClubListFragment() {
		FragmentManager fm = getSupportFragmentManager();
		MostProbabilityClubListFragment mpList = new MostProbabilityClubListFragment();
		mpList.setListItemClickedListener(new MostProbabilityClubListFragment.ListItemClickedListener() {

			@Override
			public void onClick(int position) {
				Intent intent = new Intent(getApplicationContext(),
						SingleClubViewActivity.class);
				String pkg = getPackageName();
				intent.putExtra(pkg + ".clubIndex", position);
				startActivity(intent);
			}
		});

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_mostProbabilityClubList, mpList);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Runs from onCreate and again on each onResume, replacing the listener each time.
	 */
	private void setNetworkConnListener() {
		if (networkConnectionTester != null)
			networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {

				@Override
				public void onConnSettingsClicked() {
					// Opens the system settings screen with request code 1.
					startActivityForResult(
							new Intent(android.provider.Settings.ACTION_SETTINGS),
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
					// Closes the tester's own alert dialog.
					networkConnectionTester.alert.dismiss();
				}
			});
	}

	/**
	 * Redraws the options menu so the no-connection item follows the new connection state.
	 */
	private BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			invalidateOptionsMenu();

		}
	};
	private BroadcastReceiver gcmMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a probability update rebuilds the club list. MessageFromUser and PrizeUpdate
			// only redraw the menu, which may open the sliding menu when a new message is flagged.
			if (intent.getAction().equals("ClubsPropabilityUpdate")) {
				addMostProbabilityClubListFragment();
			}
			invalidateOptionsMenu();
		}
	};

	@Override
	protected void onResume() {
		appState = (BeerShakerApp) getApplication();
		// Listens to NetworkStatePhoneReceiver for network connection updates
		LocalBroadcastManager.getInstance(this).registerReceiver(
				networkStatusReceiver,
				new IntentFilter("NetworkConnection_Changed"));
		
		// One receiver serves all three update actions.
		IntentFilter gcmFilter = new IntentFilter();
		gcmFilter.addAction("ClubsPropabilityUpdate");
		gcmFilter.addAction("MessageFromUser");
		gcmFilter.addAction("PrizeUpdate");
		LocalBroadcastManager.getInstance(this).registerReceiver(gcmMessageReceiver, gcmFilter);

		setNetworkConnListener();

		// The list is null until the first download finishes; that callback adds the fragments
		// itself.
		if (appState.clubList != null) {
			invalidateOptionsMenu();
			addMostProbabilityClubListFragment();
			appState.setDailyUpdateAlarm();
		}

		// Background data is checked only before Ice Cream Sandwich and only for registered users.
		if ((Build.VERSION.SDK_INT) < Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& appState.registered) {
			ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr.getBackgroundDataSetting() == false) {
				showBackgroundDataDialog();
			}
		}
		super.onResume();

	}

	@Override
	protected void onPause() {
		// Unregistering pairs with the registration in onResume, so a paused screen gets no
		// broadcasts and the receivers are never registered twice.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				networkStatusReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				gcmMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Closes the first-launch download's dialog with its window; the download's callback
		// then adds no fragments to this screen.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the sliding menu instead of opening the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggle();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Offers the sync settings screen (request code 1); Cancel only closes the dialog.
	 */
	private AlertDialog showBackgroundDataDialog() {
		AlertDialog.Builder downloadDialog;
		downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setTitle(R.string.backgroundData_title);
		downloadDialog.setMessage(R.string.backgroundData_message);
		downloadDialog.setPositiveButton(R.string.menu_settings,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						startActivityForResult(
								new Intent(
										android.provider.Settings.ACTION_SYNC_SETTINGS),
								1);

					}
				});
		downloadDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		return downloadDialog.show();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
