/*
 * Shows the promotions list in a PromotionListFragment under a bold segoeui action-bar title.
 * Tapping an entry opens RealizePromotionActivity with the club's name, promotion, promotion date
 * and password as extras. The entry's button opens SingleClubViewActivity for that club, and the
 * Up button finishes the activity.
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
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.PromotionListFragment;
import com.renbevel.beershaker.utils.ClubOffline;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class BrowsePromotionsActivity extends SherlockFragmentActivity {

	// Global variables
	BeerShakerApp appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Prepare beer style
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_promotions);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);

		appState = (BeerShakerApp) getApplication();

		String title = getResources().getString(R.string.activity_promotionList);
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragtrans = fm.beginTransaction();
		PromotionListFragment frag = new PromotionListFragment();
		frag.setListItemClickedListener(new PromotionListFragment.ListItemClickedListener() {
			@Override
			public void onClick(ClubOffline club) {
				Intent intent = new Intent(BrowsePromotionsActivity.this, RealizePromotionActivity.class);
				String packageName = BrowsePromotionsActivity.this.getPackageName();
				// Extra keys are prefixed with the package name, the same scheme used for the
				// clubIndex extra below.
				intent.putExtra(packageName + ".clubName", club.name);
				intent.putExtra(packageName + ".promotion", club.promotion);
				intent.putExtra(packageName + ".promotionDate", club.promotionDate);
				intent.putExtra(packageName + ".promotionPassword", club.promotionPassword);
				startActivity(intent);
			}

			@Override
			public void onClickButton(ClubOffline club) {
				Intent intent = new Intent(getApplicationContext(), SingleClubViewActivity.class);
				String packageName = getPackageName();
				// The club's id is turned into its position in clubList, which is what the
				// clubIndex extra carries; fromPrize is passed as false.
				intent.putExtra(packageName + ".clubIndex", appState.getClubIndexById(club.id));
				intent.putExtra(packageName + ".fromPrize", false);
				startActivity(intent);
				
			}
		});
		fragtrans.replace(R.id.fragment_promotionsBrowser, frag);
		// The fragment is not put on the back stack, so back leaves the activity.
		fragtrans.commit();
	}

	//Press action bar back (action home)
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up closes this screen and returns to whatever started it, without launching a new
			// activity.
			finish();
		}
		// Every item is reported as handled, including ones other than home.
		return true;
	}
	
	//Tracking
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
