/*
 * Shows the details of one promotion, passed in as intent extras, and lets the user enter a code
 * for it. The club, date, prize and optional password each appear as a label and a value in styled
 * text, and the prize image is fixed. Tapping the enter-code button opens a dialog. A code that
 * passes checkPrizeCode is added to appState.codesPromotions and its timestamp to
 * appState.codesPromotionsTimeStamps, both are saved with saveCodes, and the screen closes. The
 * action bar offers up-navigation and a help dialog, and analytics tracking runs between onStart
 * and onStop.
 */
package com.renbevel.beershaker.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class RealizePromotionActivity extends SherlockActivity {

	BeerShakerApp appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in place when the window and action bar
		// are built.
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realize_prize);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);

		appState = (BeerShakerApp) getApplication();

		// The title is wrapped in a SpannableString so the custom font and bold style cover the
		// whole text in the action bar.
		SpannableString s = new SpannableString(getResources().getString(
				R.string.title_activity_realize_promotion));
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// Each extra key is the package name plus a suffix, such as "<package>.clubName", so the
		// launching code must build its keys the same way.
		String pkg = this.getPackageName();
		String club = intent.getStringExtra(pkg + ".clubName");
		String promotion = intent.getStringExtra(pkg + ".promotion");
		String promotionDate = intent.getStringExtra(pkg + ".promotionDate");
		String promotionPassword = intent.getStringExtra(pkg
				+ ".promotionPassword");

		TextView clubName = (TextView) findViewById(R.id.clubName);
		SpannableString s1 = new SpannableString(getResources().getString(
				R.string.activity_realize_prize_club)
				+ " " + club);
		s1.setSpan(new TypefaceSpan(this, "segoeui"), 0, s1.length(), 0);
		// Characters 0 to 4 get the lighter gray and everything from index 6 the darker one, while
		// index 5 keeps the default color. The offsets are fixed, so a label that is not five
		// characters long moves where the colors change.
		s1.setSpan(new ForegroundColorSpan(0xFF4d4d4d), 0, 5, 0);
		s1.setSpan(new ForegroundColorSpan(0xFF333333), 6,
				s1.length(), 0);

		clubName.setText(s1);

		TextView pass = (TextView) findViewById(R.id.prizePassword);

		// An empty password or the literal "none" hides the password row with GONE, so it also
		// takes up no space.
		if (promotionPassword.equals("") || promotionPassword.equals("none")) {
			pass.setVisibility(View.GONE);
		} else {
			SpannableString s2 = new SpannableString(getResources().getString(
					R.string.activity_realize_prize_pass)
					+ " "
					+ promotionPassword);
			s2.setSpan(new TypefaceSpan(this, "segoeui"), 0, s2.length(), 0);
			// Same pattern for a six-character label: indices 0 to 5 are gray, and the value from
			// index 7 is darker and bold.
			s2.setSpan(new ForegroundColorSpan(0xFF4d4d4d), 0,
					6, 0);
			s2.setSpan(new ForegroundColorSpan(0xFF333333),
					7, s2.length(), 0);
			s2.setSpan(new StyleSpan(Typeface.BOLD), 7, s2.length(), 0);
			pass.setText(s2);
		}

		TextView date = (TextView) findViewById(R.id.prizeDate);
		SpannableString s2 = new SpannableString(getResources().getString(
				R.string.activity_realize_prize_date)
				+ " "
				+ promotionDate);
		s2.setSpan(new TypefaceSpan(this, "segoeui"), 0, s2.length(), 0);
		// The gray span covers indices 0 to 6 and the darker one starts at 8, which fits a
		// seven-character label plus a space.
		s2.setSpan(new ForegroundColorSpan(0xFF4d4d4d), 0, 7,
				0);
		s2.setSpan(new ForegroundColorSpan(0xFF333333), 8,
				s2.length(), 0);

		date.setText(s2);

		TextView prizeName = (TextView) findViewById(R.id.prizeName);
		SpannableString s3 = new SpannableString(getResources().getString(
				R.string.activity_realize_prize_name)
				+ " " + promotion);
		s3.setSpan(new TypefaceSpan(this, "segoeui"), 0, s3.length(), 0);
		// The gray span covers indices 0 to 7 and the darker one starts at 9, which fits an
		// eight-character label plus a space.
		s3.setSpan(new ForegroundColorSpan(0xFF4d4d4d), 0, 8,
				0);
		s3.setSpan(new ForegroundColorSpan(0xFF333333), 9,
				s3.length(), 0);

		prizeName.setText(s3);

		ImageView prizeImage = (ImageView) findViewById(R.id.prizePhoto);
		// The same drawable is shown whatever promotion was passed in.
		prizeImage.setImageResource(R.drawable.znizka);
	}

	private void showEnterCodeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_realize_enterCodePromotion);
		builder.setTitle(R.string.activity_realize_enterCode);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		// A full-width EditText is the dialog's only input; the OK listener reads it when the
		// button is pressed.
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The toast names RealizePromotionActivity.this because inside the anonymous
				// listener a bare this refers to the listener, not the activity.
				if (checkPrizeCode(input.getText().toString())){
					appState.codesPromotions.add(input.getText().toString());
					// timestamp in seconds
					Long tsLong = System.currentTimeMillis()/1000;
					// Whole seconds as text; for example 1700000000123 ms becomes "1700000000".
					String ts = tsLong.toString();
					appState.codesPromotionsTimeStamps.add(ts);
					appState.saveCodes();
					Toast.makeText(RealizePromotionActivity.this, RealizePromotionActivity.this.getResources().getString(R.string.activity_realize_codeToast), Toast.LENGTH_LONG).show();
					// The screen closes only after the code and timestamp have been saved.
					finish();
				}
				else showBadCodeAlert();
				
			}

		});

		builder.show();
	}

	/**
	 * Public with a single View parameter, the form Android needs for a click handler named in a
	 * layout's onClick attribute.
	 */
	public void enterCodeClicked(View v) {
		showEnterCodeDialog();
	}

	// every code is accepted
	private boolean checkPrizeCode(String code) {
		return true;
	}

	public void showBadCodeAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_realize_badCodeEntered);
		builder.setTitle(R.string.attention);

		builder.setPositiveButton("OK", null);

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_realize_prize, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// android.R.id.home is the up arrow enabled in onCreate, and it simply finishes. The
		// method returns true for every item, so other items also count as handled.
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.realizePrizeHelp) {
			showHelpDialog();
		}
		return true;
	}

	public void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.activity_realizePromotion_helpMessage);
		builder.setTitle(R.string.help);

		builder.setPositiveButton("OK", null);

		AlertDialog alert = builder.create();
		alert.show();
	}

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session, which is paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
