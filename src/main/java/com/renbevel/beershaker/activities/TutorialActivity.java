/*
 * Shows a static tutorial layout under a bold title in a custom font, and Up closes the screen.
 */
package com.renbevel.beershaker.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class TutorialActivity extends SherlockActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The theme is set before super.onCreate so it applies to the window.
    	setTheme(R.style.Theme_beer_style);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        getWindow().setBackgroundDrawableResource(R.drawable.bg);
        
        SpannableString s = new SpannableString(getResources().getString(R.string.menu_tutorial));
        s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
       	getSupportActionBar().setTitle(s);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		}
		// Every menu item is reported as handled, but only home does anything.
		return true;
	}

	
}
