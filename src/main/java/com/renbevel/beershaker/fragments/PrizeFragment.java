/*
 * Shows the user's current prize from app state: a category picture, the prize text, its club and,
 * when someone has been invited, that person's name and photo. onCreateView chooses the invited or
 * plain layout by whether appState.invitedPerson.name is empty. It then fills only the views it
 * finds, null-checking the category picture and the prize and club text views. The public methods
 * taking a View start other activities with club, prize or person data under extra keys prefixed
 * with the package name. The share, random-person and who-else actions check
 * appState.networkConnected first and otherwise show a no-connection dialog through
 * NetworkConnectionTester.
 */
package com.renbevel.beershaker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.FacebookShare;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.activities.RandomPersonActivity;
import com.renbevel.beershaker.activities.RealizePrizeActivity;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.activities.SinglePersonActivity;
import com.renbevel.beershaker.activities.WhoElseWonActivity;
import com.renbevel.beershaker.utils.FacebookImageLoader;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.TypefaceSpan;

public class PrizeFragment extends SherlockFragment {
	
	TextView prizeInfoTV;
	Button clubButton;
	Button sharePrizeButton;
	Button realizePrizeButton;
	ImageView categoryPhoto;
	ImageView inviteDivider;
	Button drawRandomPersonButton;
	Button whoElseButton;
	TextView invitedPersonTV;
	ImageView invitedPersonPhoto;
	
	BeerShakerApp appState;
	
	NetworkConnectionTester networkConnectionTester;
	
	static ShowClubInfoListener showClubInfoListener = null;
	
	 /**
	  * Writes a static field, so the listener set last, from any instance, is the one every
	  * instance holds.
	  */
	 public void setShowClubInfoListener(ShowClubInfoListener listener) {
		 PrizeFragment.showClubInfoListener = listener;
	 }
	
	 public PrizeFragment() {
		 
	 }
	 
	 public interface ShowClubInfoListener{
		 public void onPrizeInfoClicked();
	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		appState = (BeerShakerApp)getSherlockActivity().getApplication();
		// Asks the activity to rebuild its options menu each time this view is created.
		getSherlockActivity().invalidateOptionsMenu();
		
		View view;
		// A non-empty invited name selects the layout with the invited-person views. The same test
		// is repeated below to fill them.
		if(!appState.invitedPerson.name.equals("")) view = inflater.inflate(R.layout.fragment_prize_invited, container, false);
		else view = inflater.inflate(R.layout.fragment_prize, container, false);
		
		networkConnectionTester = new NetworkConnectionTester();
    	// The listener is attached at creation so it is in place for any no-connection dialog a
    	// click shows later.
    	setNetworkConnListener();
		
		prizeInfoTV = (TextView) view.findViewById(R.id.Prize_PrizeInfo_TextView);
		TextView clubInfoTV = (TextView) view.findViewById(R.id.Prize_PrizeInfo_ClubTextView);
		clubButton = (Button) view.findViewById(R.id.Prize_ClubButton);
		sharePrizeButton = (Button) view.findViewById(R.id.Prize_SharePrize);
		realizePrizeButton = (Button) view.findViewById(R.id.Prize_RealizePrize);
		inviteDivider = (ImageView) view.findViewById(R.id.Prize_PrizeInfo_InviteDivider);
		drawRandomPersonButton = (Button) view.findViewById(R.id.Prize_DrawRandomPerson);
		whoElseButton = (Button) view.findViewById(R.id.Prize_WhoElse);
		
		categoryPhoto = (ImageView) view.findViewById(R.id.Prize_PrizeInfo_ImageView);
		
		// Skipped when the inflated layout has no such view. The same guard is used for the two
		// text views below.
		if(categoryPhoto != null) {
			
			// The category string is compared with string resources. Anything other than the
			// double-beer or drink category falls through to the third image.
			if(appState.userPrize.category.equals(getResources().getString(R.string.PrizeCat_DoubleBeer))) categoryPhoto.setImageResource(R.drawable.podwojne_piwo);
				else if(appState.userPrize.category.equals(getResources().getString(R.string.PrizeCat_Drink))) categoryPhoto.setImageResource(R.drawable.drink);
					else categoryPhoto.setImageResource(R.drawable.znizka);
		}
		
		if(prizeInfoTV != null) {
			// The color spans assume the label resource fills the first nine characters. Indices 0
			// to 7 get the lighter gray, index 8 keeps the default color, and the prize text from
			// index 9 on gets the darker gray.
			SpannableString s = new SpannableString(getResources().getString(R.string.activity_realize_prize_name) + appState.userPrize.prizeString);
			s.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new ForegroundColorSpan(0xff333333), 9, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			prizeInfoTV.setText(s);
		}
		
		if(clubInfoTV != null) {
			// The prize stores a club id, and it is turned into an index into clubList before the
			// name is read.
			SpannableString s = new SpannableString(getResources().getString(R.string.activity_realize_prize_club) + appState.clubList[appState.getClubIndexById(appState.userPrize.clubId)].name);
			s.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s.length(), 0);
			// Indices 0 to 4 hold the label and get the lighter gray. Index 5 is left unstyled,
			// and the club name from index 6 gets the darker gray.
			s.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, 5, 0);
			s.setSpan(new ForegroundColorSpan(0xff333333), 6, s.length(), 0);
			clubInfoTV.setText(s);
		}
		
		// Only the double-beer category offers drawing a random person to invite. These two views
		// are used without null checks, so both layouts must contain them.
		if(appState.userPrize.category.equals(getResources().getString(R.string.PrizeCat_DoubleBeer))){
			inviteDivider.setVisibility(View.VISIBLE);
			drawRandomPersonButton.setVisibility(View.VISIBLE);
		}
		else {
			inviteDivider.setVisibility(View.GONE);
			drawRandomPersonButton.setVisibility(View.GONE);
		}
		
		// Once someone is invited, the draw option is hidden even for double beer, overriding the
		// choice made just above.
		if(!appState.invitedPerson.name.equals("")){
			inviteDivider.setVisibility(View.GONE);
			drawRandomPersonButton.setVisibility(View.GONE);
			invitedPersonTV = (TextView) view.findViewById(R.id.invitedPersonName_TextView);
			invitedPersonPhoto = (ImageView) view.findViewById(R.id.invitedPersonProfilePhoto);
			SpannableString s = new SpannableString("zaproszono: " + appState.invitedPerson.name);
			s.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s.length(), 0);
			// "zaproszono:" is 11 characters long, so the label covers indices 0 to 10, the space
			// at 11 is skipped, and the name starts at index 12.
			s.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new ForegroundColorSpan(0xff333333), 12, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			invitedPersonTV.setText(s);
			
			invitedPersonTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Connectivity is read from app state at click time, not when the view was
					// created.
					if(appState.networkConnected){
						Intent intent = new Intent(getActivity().getApplicationContext(), SinglePersonActivity.class);
						String pkg = getActivity().getPackageName();
				 		// The keys carry the package name as a prefix, so the receiving activity
				 		// has to read them with the same prefix.
				 		intent.putExtra(pkg + ".personName", appState.invitedPerson.name);
				 		intent.putExtra(pkg + ".personLogin", appState.invitedPerson.login);
				 		intent.putExtra(pkg + ".personFbId", appState.invitedPerson.fbId);
				 		startActivity(intent);
					}
					else networkConnectionTester.showShortNoConnectionDialog(getActivity(), "personInfo");
					
				}
			});
			
			// The photo is requested only when the invited person has a Facebook id. Otherwise the
			// view keeps whatever the layout shows.
			if(!appState.invitedPerson.fbId.equals("")) {
				FacebookImageLoader mImageLoader = new FacebookImageLoader(getActivity());
				mImageLoader.load(appState.invitedPerson.fbId, invitedPersonPhoto);
			}
		}
		
		return view;
	}
	
	/**
	 * Opens the prize's club page by its index in the club list and sets the fromPrize extra to
	 * false. It does not check connectivity.
	 */
	public void prizeInfoClicked(View v){
		
		Intent intent = new Intent(getActivity().getApplicationContext(), SingleClubViewActivity.class);
		String pkg = getActivity().getPackageName();
 		intent.putExtra(pkg + ".clubIndex", appState.getClubIndexById(appState.userPrize.clubId));
 		intent.putExtra(pkg + ".fromPrize", false);
 		startActivity(intent);
	}
	
	/**
	 * Opens the share screen with no extras, and only while connected.
	 */
	public void sharePrizeClicked(View v){
		
		if(appState.networkConnected){
			
			Intent intent = new Intent(getActivity().getApplicationContext(), FacebookShare.class);
	 		startActivity(intent);
		}
		else networkConnectionTester.showShortNoConnectionDialog(getActivity(), "facebookShare");
	}
	
	/**
	 * Works offline. It passes the club name, prize text, date, password and category, plus a mode
	 * of "prize".
	 */
	public void realizePrizeClicked(View v){
		
		Intent intent = new Intent(getActivity().getApplicationContext(), RealizePrizeActivity.class);
		String pkg = getActivity().getPackageName();
 		intent.putExtra(pkg + ".clubName", appState.clubList[appState.getClubIndexById(appState.userPrize.clubId)].name);
 		intent.putExtra(pkg + ".prizeName", appState.userPrize.prizeString);
 		intent.putExtra(pkg + ".prizeDate", appState.userPrize.date);
 		intent.putExtra(pkg + ".prizePassword", appState.userPrize.pass);
 		intent.putExtra(pkg + ".prizeCategory", appState.userPrize.category);
 		intent.putExtra(pkg + ".mode", "prize");
 		startActivity(intent);
	}
	
	/**
	 * While connected, opens random-person drawing for the prize's club in "prize" mode.
	 */
	public void drawRandomPersonClicked(View v){
		
		if(appState.networkConnected){
			
			Intent intent = new Intent(getActivity().getApplicationContext(), RandomPersonActivity.class);
			String pkg = getActivity().getPackageName();
	 		intent.putExtra(pkg + ".clubIndex", appState.getClubIndexById(appState.userPrize.clubId));
	 		intent.putExtra(pkg + ".mode", "prize");
	 		startActivity(intent);
		}
		else networkConnectionTester.showShortNoConnectionDialog(getActivity(), "randomPerson");
	}
	
	/**
	 * While connected, opens the list of other winners with no extras.
	 */
	public void whoElseClicked(View v){
		
		if(appState.networkConnected){
			Intent intent = new Intent(getActivity().getApplicationContext(), WhoElseWonActivity.class);
	 		startActivity(intent);
		}
		else networkConnectionTester.showShortNoConnectionDialog(getActivity(), "whoElseList");
	}
	
	private void setNetworkConnListener() {
  		
  		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {

		@Override
		public void onConnSettingsClicked() {
			// Starting it on the activity with request code 1 sends the result to the activity's
			// onActivityResult, not this fragment's.
			getActivity().startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 1);
		}
  		
		@Override
		public void onConnRepeatClicked() { }
		
		@Override
		public void onConnEnabled() { }
		
		@Override
		public void onConnDialog() { }
		
		@Override
		public void onConnCancelClicked() {
			// Closes the dialog the tester is holding in its alert field.
			networkConnectionTester.alert.dismiss();
		}

  		});
  	}

}
