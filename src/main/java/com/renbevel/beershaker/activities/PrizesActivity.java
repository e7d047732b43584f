/*
 * Shows the user's prizes under two tabs: the current active prize, and the prize history. When
 * the screen opens, an unconfirmed prize is marked as seen, and the home-screen widget is told to
 * refresh. On the active tab, a prize already stored as Active is shown straight away. Otherwise,
 * after a short delay, the prize list is requested from the server. One ServerTransfer listener
 * handles every server reply and picks a branch by the reply's TAG: list, confirm or reject. Most
 * successful replies update the shared BeerShakerApp state and then restart the activity through
 * reCreate. The fresh instance then rebuilds the tab from that state.
 */
package com.renbevel.beershaker.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.FacebookShare;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.PrizeFragment;
import com.renbevel.beershaker.fragments.PrizeHistoryFragment;
import com.renbevel.beershaker.fragments.PrizeListFragment;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.Prize;
import com.renbevel.beershaker.utils.ServerTransfer;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizesActivity extends SherlockFragmentActivity {

	/**
	 * Shared application object read and written throughout: prize status, the user's prize, login
	 * name, API key, token, Facebook id and the network flag.
	 */
	BeerShakerApp appState;

	PrizeFragment prizeFragment;
	PrizeHistoryFragment historyFragment;
	ServerTransfer serverTransfer;

	NetworkConnectionTester networkConnectionTester;

	View progressBar;
	View fragmentView;
	Button tabButton1;
	Button tabButton2;

	/**
	 * Holds the id chosen in the list until the confirm dialog's Yes button sends it, since that
	 * callback runs later.
	 */
	int currentPrizeId;
	ImageView info;
	
	/**
	 * Static so the fragment helpers can check that an instance is alive; each then checks that
	 * its own instance is not finishing before it commits a transaction.
	 */
	private static WeakReference<PrizesActivity> wrActivity = null;
	
	/**
	 * Set just before the Facebook share screen is started after a confirmed prize; onResume
	 * consumes it to rebuild this screen on return.
	 */
	boolean fbReturn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);

		// Must be set before tabActiveClicked below, because the fragment helpers call
		// wrActivity.get(); while the field is still null that call would throw.
		wrActivity = new WeakReference<PrizesActivity>(this);

		setContentView(R.layout.activity_prizes);

		appState = (BeerShakerApp) getApplication();
		// Only the NotConfirmed status changes here, and it is persisted and broadcast once; every
		// other status is left as it is.
		if (appState.prizeStatus.equals("NotConfirmed")) {
			appState.prizeStatus = "AlreadySeen";
			appState.savePrefs();
			Intent broadcastIntent = new Intent("WidgetPrizeUpdate");
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		}
		
		progressBar = findViewById(R.id.Prize_ProgressBar);
		fragmentView = findViewById(R.id.fragment_prizeWindow);
		
		info = (ImageView) findViewById(R.id.Prize_infoView);

		tabButton1 = (Button) findViewById(R.id.tabActive);
		tabButton2 = (Button) findViewById(R.id.tabHistory);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The screen always opens on the active tab, which decides between the stored prize and a
		// server query.
		tabActiveClicked(tabButton1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only Home is acted on, but true is returned for every item, so no item reaches the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, UserHomeActivity.class);
			// CLEAR_TASK with NEW_TASK clears the back stack, so Back from the home screen does
			// not return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		return true;
	}

	/**
	 * Used both as the tab's click handler and to rebuild the active tab in place after a confirm
	 * reply. With status Active it shows the stored prize; otherwise it shows the spinner and
	 * starts a fresh server check.
	 */
	public void tabActiveClicked(View view) {
		info.setVisibility(View.GONE);
		
		SpannableString s = new SpannableString(getResources().getString(
				R.string.menu_prizes));
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		getSupportActionBar().setTitle(s);

		addTabText(tabButton1, getResources().getString(R.string.menu_activePrizes), Color.WHITE);
		tabButton1.setSelected(true);

		addTabText(tabButton2, getResources().getString(R.string.menu_historyOfPrizes), Color.parseColor("#b3b3b3"));
		tabButton2.setSelected(false);

		if (appState.prizeStatus.equals("Active")) {
			progressBar.setVisibility(View.GONE);
			fragmentView.setVisibility(View.VISIBLE);
			addActivePrizeFragment();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			fragmentView.setVisibility(View.GONE);
			// Each call replaces the ServerTransfer built in onResume and attaches the reply
			// listener again before the request is sent.
			setServerTransfer();
			networkConnectionTester = new NetworkConnectionTester();
			setNetworkConnListener();
			// A new task is started on each call; its onPostExecute sends the list request or
			// shows the no-connection image.
			new sleepAndCheckConn().execute();
		}
	}

	public void tabHistoryClicked(View view) {
		addTabText(tabButton1, getResources().getString(R.string.menu_activePrizes), Color.parseColor("#b3b3b3"));
		tabButton1.setSelected(false);

		addTabText(tabButton2, getResources().getString(R.string.menu_historyOfPrizes), Color.WHITE);
		tabButton2.setSelected(true);
		// Only the spinner is hidden here; offline, the fragment area keeps whatever it showed
		// before, and the dialog is shown over it.
		progressBar.setVisibility(View.GONE);

		networkConnectionTester = new NetworkConnectionTester();
        setNetworkConnListener();
		if (appState.networkConnected) {
        	addHistoryPrizeFragment();
		} else {
			networkConnectionTester.showShortNoConnectionDialog(this, "prizeHistory");
		}
	}

	// SERVER TRANSFER
	private void setServerTransfer() {
		serverTransfer = new ServerTransfer();
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {
			public void onReceive(JSONObject json) {
				if (json != null) {
					String getPrizeListTAG = getResources().getString(
							R.string.TAG_getPrizeList);
					String confirmPrizeTAG = getResources().getString(
							R.string.TAG_confirmPrize);
					String rejectPrizeTAG = getResources().getString(
							R.string.TAG_rejectPrize);
					try {
						String receivedTAG = json.getString("TAG");
						// A list reply that comes after the user moved to the history tab is dropped.
						if (receivedTAG.equals(getPrizeListTAG) && tabButton1.isSelected()) {
							// Mode Active means the server already holds a confirmed prize. Its
							// fields are copied into userPrize and saved, and the restart then
							// lands in the Status-Active branch of tabActiveClicked.
							if (json.getString("Mode").equals("Active")) {
								appState.userPrize.clubId = json
										.getInt("ClubId");
								appState.userPrize.pass = json
										.getString("Password");
								appState.userPrize.category = json
										.getString("Category");
								appState.userPrize.prizeString = json
										.getString("PrizeString");
								appState.userPrize.date = json
										.getString("Date");
								appState.userPrize.status = "Active";
								appState.prizeStatus = "Active";
								appState.savePrefs();
								appState.saveUserPrize(appState.userPrize);
								Intent intent = new Intent("WidgetPrizeUpdate");
								LocalBroadcastManager.getInstance(
										PrizesActivity.this).sendBroadcast(
										intent);
								reCreate();
							} else {
								// An empty array shows the no-prizes image. A missing ClubIdList
								// key makes getJSONArray throw, which ends in the catch block
								// below.
								if (json.getJSONArray("ClubIdList") != null
										&& json.getJSONArray("ClubIdList")
												.length() > 0) {
									JSONArray clubIdList = json
											.getJSONArray("ClubIdList");
									JSONArray categoryList = json
											.getJSONArray("CategoryList");
									JSONArray prizeStringList = json
											.getJSONArray("PrizeStringList");
									JSONArray prizeIdList = json
											.getJSONArray("PrizeIdList");

									ArrayList<Prize> prizeList = new ArrayList<Prize>();
									// The four arrays are read in parallel by index, so each must
									// be at least as long as clubIdList, or the getter throws into
									// the catch. For example, three club ids build three Prize
									// objects, each with status "Not confirmed".
									for (int i = 0; i < clubIdList.length(); i++) {
										Prize prize = new Prize(categoryList
												.getString(i), clubIdList
												.getInt(i), prizeStringList
												.getString(i), "Not confirmed",
												prizeIdList.getInt(i));
										prizeList.add(prize);
									}

									if (prizeList.size() > 0) {
										addPrizeListFragment(prizeList);
										progressBar.setVisibility(View.GONE);
										fragmentView.setVisibility(View.VISIBLE);
									}
								} else {
									info.setBackgroundResource(R.drawable.brak_nagrod);
									progressBar.setVisibility(View.GONE);
									info.setVisibility(View.VISIBLE);
								}
							}
						} else if (receivedTAG.equals(confirmPrizeTAG)) {
							// Status 1 is an accepted confirmation and Status 0 means too late.
							// Any other value changes nothing, and the spinner set by the confirm
							// request stays visible.
							if (json.getInt("Status") == 1) {
								appState.userPrize.clubId = json
										.getInt("ClubId");
								appState.userPrize.pass = json
										.getString("Password");
								appState.userPrize.category = json
										.getString("Category");
								appState.userPrize.prizeString = json
										.getString("PrizeString");
								appState.userPrize.date = json
										.getString("Date");
								appState.userPrize.status = "Active";
								appState.prizeStatus = "Active";
								appState.savePrefs();
								appState.saveUserPrize(appState.userPrize);
								Intent intent = new Intent("WidgetPrizeUpdate");
								LocalBroadcastManager.getInstance(
										PrizesActivity.this).sendBroadcast(
										intent);
								// Users linked to Facebook are sent to share first. The rebuild
								// then happens in onResume through fbReturn, not here; offline,
								// the tab is built again in place.
								if (appState.fbId != null && !appState.fbId.equals("")) {
									if (appState.networkConnected) {
										fbReturn = true;
										Intent facebookIntent = new Intent(getApplicationContext(),FacebookShare.class);
										startActivity(facebookIntent);
									} else {
										networkConnectionTester.showShortNoConnectionDialog(PrizesActivity.this, "facebookShare");
										tabActiveClicked(tabButton1);
									}
								} else {
									reCreate();
								}
							} else if (json.getInt("Status") == 0) {
								showToLateAlert();
								// The tab is built again in place, so the alert stays on screen.
								tabActiveClicked(tabButton1);
							}
						} else if (receivedTAG.equals(rejectPrizeTAG)) {
							// Only a successful reject restarts the screen, so the list is fetched
							// again without that prize.
							if (json.getInt("Status") == 1) {
								reCreate();
							}
						}
					} catch (JSONException e) {
						// A reply that can't be read ends the wait as a missing connection does.
						info.setBackgroundResource(R.drawable.brak_polaczenia);
						progressBar.setVisibility(View.GONE);
						info.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	// FRAGMENTY
	private void addPrizeListFragment(ArrayList<Prize> prizeList) {
		// The fragment is committed only while this instance is not finishing, as replies can
		// arrive after the user leaves.
		if (wrActivity.get() != null && !isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragtrans = fm.beginTransaction();
			PrizeListFragment prizeListFragment = PrizeListFragment
					.newInstance(prizeList);
			prizeListFragment
					.setListItemClickedListener(new PrizeListFragment.ListItemClickedListener() {
						public void onRejectPrizeClick(int prizeId) {
							// The list is swapped for the spinner until the reject reply reaches
							// the listener.
							if (appState.networkConnected) {
								serverTransfer.rejectPrize(PrizesActivity.this, appState.userName, appState.apiKey, prizeId);
								progressBar.setVisibility(View.VISIBLE);
								fragmentView.setVisibility(View.GONE);
							} else {
								networkConnectionTester.showShortNoConnectionDialog(PrizesActivity.this, "rejectPrize");
							}
						}

						public void onConfirmPrizeClick(int prizeId) {
							currentPrizeId = prizeId;
							// Confirmation needs the user's consent first; the request is sent
							// from the dialog's Yes button.
							showConfirmAlert();
						}
					});
			fragtrans.replace(R.id.fragment_prizeWindow, prizeListFragment);
			fragtrans.commit();
		}
	}

	private void addActivePrizeFragment() {
		if (wrActivity.get() != null && !isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragtrans = fm.beginTransaction();
			// The new fragment is kept in prizeFragment so the button handlers below can forward
			// clicks to it.
			prizeFragment = new PrizeFragment();
			fragtrans.replace(R.id.fragment_prizeWindow, prizeFragment);
			fragtrans.commit();
		}
	}

	private void addHistoryPrizeFragment() {
		if (wrActivity.get() != null && !isFinishing()) {
			// The no-prizes or no-connection image left from the active tab is hidden so the
			// history list is visible.
			info.setVisibility(View.GONE);
			fragmentView.setVisibility(View.VISIBLE);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragtrans = fm.beginTransaction();
			historyFragment = new PrizeHistoryFragment();
			fragtrans.replace(R.id.fragment_prizeWindow, historyFragment);
			fragtrans.commit();
		}
	}

	private void addTabText(Button tab, String tabText, int color) {
		SpannableString s = new SpannableString(tabText);
		// All three spans cover the whole text. The colour argument is what marks the selected
		// tab: white when selected, grey when not.
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tab.setText(s);
		// The one-argument setTextSize takes scaled pixels, so the size follows the user's font
		// setting.
		tab.setTextSize(14);
		tab.setGravity(Gravity.CENTER);
	}

	// NETWORK SETTINGS
	private void setNetworkConnListener() {
		// Only cancel and settings have actions; the settings screen is started for result with
		// request code 1.
		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {
			public void onConnRepeatClicked() {
			}

			public void onConnEnabled() {
			}

			public void onConnDialog() {
			}

			public void onConnCancelClicked() {
				networkConnectionTester.alert.dismiss();
			}

			public void onConnSettingsClicked() {
				startActivityForResult(new Intent(
						android.provider.Settings.ACTION_SETTINGS), 1);
			}
		});
	}

	// OBSLUGA INTENTOW
	protected void onNewIntent(Intent in) {
		// A new intent restarts the screen rather than being handled in place. The intent passed
		// on is the current one from getIntent(), not the incoming one.
		super.onNewIntent(reCreate());
	}

	/**
	 * Works as a full refresh: the new instance runs onCreate and rebuilds the tab from the
	 * updated appState. overridePendingTransition is called on both sides of finish(), and
	 * NO_ANIMATION is added, so the restart has no visible transition. The intent is returned only
	 * for onNewIntent.
	 */
	private Intent reCreate() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
		return intent;
	}

	// OBSLUGA GUZIKOW
	public void prizeInfoClicked(View v) {
		prizeFragment.prizeInfoClicked(v);
	}

	public void sharePrizeClicked(View v) {
		prizeFragment.sharePrizeClicked(v);
	}

	public void realizePrizeClicked(View v) {
		prizeFragment.realizePrizeClicked(v);
	}

	public void drawRandomPersonClicked(View v) {
		prizeFragment.drawRandomPersonClicked(v);
	}

	public void whoElseClicked(View v) {
		prizeFragment.whoElseClicked(v);
	}

	@Override
	protected void onResume() {
		// The listener is attached again on every resume, before any restart, so replies that
		// arrive afterwards reach this instance.
		setServerTransfer();
		// True only when returning from the Facebook share started after a confirm; the flag is
		// cleared first so the restart happens once.
		if (fbReturn) {
			fbReturn = false;
			reCreate();
		}
		super.onResume();
	}

	// WLASNE ALERTY
	private void showToLateAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PrizesActivity.this);
		builder.setMessage(R.string.Prize_ToLate);
		builder.setTitle(R.string.Prize_ToLateTitle);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	private void showConfirmAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PrizesActivity.this);
		// A non-empty Facebook id selects the message for linked users, matching the share step
		// that follows their confirmation.
		if (appState.fbId != null && !appState.fbId.equals("")) {
			builder.setMessage(R.string.Prize_ConfirmingFB);
		} else {
			builder.setMessage(R.string.Prize_Confirming);
		}
		
		builder.setTitle(R.string.Prize_ConfirmingTitle);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						if (appState.networkConnected) {
							// The id saved in currentPrizeId is sent together with the token; the
							// reply is handled in the confirm branch of the listener.
							serverTransfer.confirmPrize(PrizesActivity.this,
									appState.userName, appState.apiKey,currentPrizeId, appState.token);
							progressBar.setVisibility(View.VISIBLE);
							fragmentView.setVisibility(View.GONE);
						} else {
							networkConnectionTester.showShortNoConnectionDialog(PrizesActivity.this, "confirmPrize");
						}
					}
				});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start here is paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Waits 400 ms off the UI thread, then reads the network flag on the UI thread. An interrupt
	 * just ends the wait early.
	 */
	private class sleepAndCheckConn extends AsyncTask<Void, Void, Void> {
		@Override
    	protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
			return null;
		}
		
		@Override
    	protected void onPostExecute(final Void unused) {
			if (appState.networkConnected) {
				// The reply arrives through the listener set in setServerTransfer, under the
				// prize-list TAG.
				serverTransfer.getPrizeList(PrizesActivity.this, appState.userName, appState.apiKey, appState.token);
			} else {
				info.setBackgroundResource(R.drawable.brak_polaczenia);
				progressBar.setVisibility(View.GONE);
				info.setVisibility(View.VISIBLE);
				networkConnectionTester.showShortNoConnectionDialog(PrizesActivity.this, "prizeCheck");
			}
		}
	}
}
