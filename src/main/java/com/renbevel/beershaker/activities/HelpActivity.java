/*
 * Shows the help string under an action bar whose title is the help menu label in a bold custom
 * font. The Up button closes the screen, and onStart and onStop report the screen to the analytics
 * tracker.
 */
package com.renbevel.beershaker.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.TypefaceSpan;

/**
 * Shows the help text, opened from the "Help" entry of the sliding menu.
 */
public class HelpActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, so that the layout is
		// inflated with its styles.
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);

		// The title is the menu entry's text, styled like the other screens' titles.
		SpannableString s = new SpannableString(getResources().getString(R.string.menu_help));
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView helpText = (TextView) findViewById(R.id.helpText);
		helpText.setText(R.string.help_text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so each selection counts as handled, even one that is not
		// Up.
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
