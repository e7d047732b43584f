/*
 * Displays one prize described by intent extras: club, name, date, password, category and mode.
 * The user confirms redemption by entering a code. Each text row is built as a resource label, a
 * space and a value, and the label and value get different colours through spans whose offsets
 * assume fixed label lengths. Confirming the code dialog appends the code and a timestamp in
 * seconds to the app state's lists and saves them. In "prize" mode it also resets the user's
 * prize, then restarts UserHomeActivity as a new task.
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

public class RealizePrizeActivity extends SherlockActivity {
	
	/**
	 * Value of the "<package>.mode" extra. "prize" stores the code unchanged and resets the user's
	 * prize; any other value prefixes the code with "st".
	 */
	String mode;
	BeerShakerApp appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_beer_style);
		
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realize_prize);
		
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		
		appState = (BeerShakerApp)getApplication();
		
		SpannableString s = new SpannableString(this.getResources().getString(R.string.title_activity_realize_prize));
		s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
		s.setSpan( new StyleSpan(Typeface.BOLD),0,s.length(),0);
		getSupportActionBar().setTitle(s);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
        String packageN = this.getPackageName();
        
        // Extras are read without defaults. prizePassword, prizeDate, prizeCategory and mode are
        // dereferenced later, so the caller must supply them.
        String clubName = intent.getStringExtra(packageN+".clubName");
        String prizeName = intent.getStringExtra(packageN+".prizeName");
        String prizeDate = intent.getStringExtra(packageN+".prizeDate");
        String prizePassword = intent.getStringExtra(packageN+".prizePassword");
        String prizeCategory = intent.getStringExtra(packageN+".prizeCategory");
        mode = intent.getStringExtra(packageN+".mode");

        TextView clubNameView = (TextView)findViewById(R.id.clubName);
        
        SpannableString clubString = new SpannableString(this.getResources().getString(R.string.activity_realize_prize_club)  + " " + clubName);
        clubString.setSpan(new TypefaceSpan(this, "segoeui"), 0, clubString.length(), 0);
        // The offsets assume a five-character label: indices 0–4 are the label, index 5 is the
        // space, and the value starts at 6. A label of another length would shift the colour
        // boundary.
        clubString.setSpan( new ForegroundColorSpan(0xFF4D4D4D),0,5,0);
        clubString.setSpan( new ForegroundColorSpan(0xFF333333),6,clubString.length(),0);
        
        clubNameView.setText(clubString);
        
        TextView prizePasswordView = (TextView)findViewById(R.id.prizePassword);
        
        // Both an empty string and the literal "none" mean there is no password, and the row is
        // hidden.
        if (prizePassword.equals("") || prizePassword.equals("none"))
        {
        	prizePasswordView.setVisibility(View.GONE);
        }
        else
        {
        	SpannableString passString = new SpannableString(this.getResources().getString(R.string.activity_realize_prize_pass)  + " " + prizePassword);
        	passString.setSpan(new TypefaceSpan(this, "segoeui"), 0, passString.length(), 0);
        	// The password label is assumed to be six characters. The value from index 7 is also
        	// bold.
        	passString.setSpan( new ForegroundColorSpan(0xFF4D4D4D),0,6,0);
        	passString.setSpan( new ForegroundColorSpan(0xFF333333),7,passString.length(),0);
        	passString.setSpan( new StyleSpan(Typeface.BOLD),7,passString.length(),0);
        	
        	prizePasswordView.setText(passString);
        }
        
        TextView prizeDateView = (TextView)findViewById(R.id.prizeDate);
        
        if (prizeDate.equals("") || prizeDate.equals("none"))
        {
        	prizeDateView.setVisibility(View.GONE);
        }
        else
        {
        	SpannableString dateString = new SpannableString(this.getResources().getString(R.string.activity_realize_prize_date)  + " " + prizeDate);
        	dateString.setSpan(new TypefaceSpan(this, "segoeui"), 0, dateString.length(), 0);
        	// The date label is assumed to be seven characters, so the value starts at index 8.
        	dateString.setSpan( new ForegroundColorSpan(0xFF4D4D4D),0,7,0);
        	dateString.setSpan( new ForegroundColorSpan(0xFF333333),8,dateString.length(),0);
        	
        	prizeDateView.setText(dateString);
        }
        
        TextView prizeNameView = (TextView)findViewById(R.id.prizeName);

    	// The name row is never hidden. Its label is assumed to be eight characters, with the
    	// value starting at index 9.
    	SpannableString nameString = new SpannableString(this.getResources().getString(R.string.activity_realize_prize_name)  + " " + prizeName);
    	nameString.setSpan(new TypefaceSpan(this, "segoeui"), 0, nameString.length(), 0);
    	nameString.setSpan( new ForegroundColorSpan(0xFF4D4D4D),0,8,0);
    	nameString.setSpan( new ForegroundColorSpan(0xFF333333),9,nameString.length(),0);
    	
    	prizeNameView.setText(nameString);
        
        ImageView prizePhotoView = (ImageView)findViewById(R.id.prizePhoto);
        
        // Only the discount category changes the photo; other categories keep the layout's image.
        if (prizeCategory.equals(this.getResources().getString(R.string.PrizeCat_Discount)))
    	{
        	prizePhotoView.setImageResource(R.drawable.znizka);
    	}
	}
	
	private void showEnterCodeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(R.string.activity_realize_enterCodePrize);
        builder.setTitle(R.string.activity_realize_enterCode);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // The input is declared final so the OK listener can read the entered code.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = 
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (checkPrizeCode(input.getText().toString()))
                {
                	// For example, code "1234" is stored as "1234" in prize mode and as "st1234"
                	// otherwise. Each confirmation adds exactly one entry to each list, keeping
                	// codes and timestamps index-aligned.
                	if(mode.equals("prize"))
                    {
                        appState.codesPrizes.add(input.getText().toString());
                    }
                    else
                    {
                        appState.codesPrizes.add("st" + input.getText().toString());
                    }
                	
                    // current time in seconds
                    Long tsLong = System.currentTimeMillis()/1000;
                    String nowTS = tsLong.toString();
                    appState.codesPrizesTimeStamps.add(nowTS);
                    
                    // Both lists are persisted before the screen changes.
                    appState.saveCodes();
                    
                    if (mode.equals("prize"))
                    {
                    	appState.resetUserPrizeWithoutCodes();
                    }
                    
                    Intent intent = new Intent(RealizePrizeActivity.this,UserHomeActivity.class);
                    // CLEAR_TASK together with NEW_TASK empties the task, so UserHomeActivity
                    // starts as its only activity and back cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    
                    // The toast stays on screen after finish closes this activity.
                    Toast.makeText(RealizePrizeActivity.this, RealizePrizeActivity.this.getResources().getString(R.string.activity_realize_codeToast), Toast.LENGTH_LONG).show();
                    
                    finish();
                }
                else
                {
                    showBadCodeAlert();
                }
            }
        });

        builder.show();
    }
	
	public void enterCodeClicked (View view)
	{
		showEnterCodeDialog();
	}
	
	private boolean checkPrizeCode(String code)
    {
        return true;
    }
	
	public void showBadCodeAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.activity_realize_badCodeEntered);
        builder.setTitle(R.string.attention);
        builder.setPositiveButton("OK",null);
        AlertDialog alert = builder.create();

        alert.show();     
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_realize_prize, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes this screen, and the help item opens the help dialog.
        if (id == android.R.id.home)
        {
            finish();
        }
        else if (id == R.id.realizePrizeHelp)
        {
            showHelpDialog();
        }
        return true;
    }
	
	public void showHelpDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.activity_realizePrize_helpMessage);
        builder.setTitle(R.string.help);
        builder.setPositiveButton("OK",null);
        AlertDialog alert = builder.create();

        alert.show();  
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
