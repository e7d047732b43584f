/*
 * Shows one club's details, either fetched from the server or read from a local database when
 * there is no network. onCreate picks the online or offline layout, finds its views, and fills
 * them. Online data arrives through a ServerTransfer listener. Requests share the static
 * ClubPager.startDownloadAvailable gate, so each AsyncTask loop re-polls every 50 ms until a
 * matching reply sets its flag or the fragment is gone. The club is chosen by an index into one of
 * three app-wide lists, picked by mode, and a banner image is loaded in the background.
 */
package com.renbevel.beershaker.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.activities.RealizePromotionActivity;
import com.renbevel.beershaker.utils.ClubOffline;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view tree is inflated in onCreate rather than onCreateView, so both the online and offline
 * paths can fill widgets before the fragment is attached to a container.
 */
public class ClubViewFragment extends SherlockFragment {
	
	/**
	 * Built once in onCreate and returned unchanged by onCreateView.
	 */
	View Layout;
	private ProgressDialog progressDialog;
	/**
	 * Index into the list selected by mode, where 0 means appState.clubList, 1 means
	 * favoriteClubList and 2 means randomClubList.
	 */
	int clubPosition;
	int mode;
	TextView clubName, clubAdress, clubDetailsTV, promotionTV, partyTV, prizesNumberTV, prizesNumberTV2, promotionCategoryTV, specialOffertsTV, lackOfPromotion, lackOfPrizes, promotionButton;
	Button mapButton, specialOffertsButton;
	ImageView prizesImage, banner, specialOffertsImage, categoryPhoto1, categoryPhoto2;
	BeerShakerApp appState;
	ServerTransfer serverTransfer;
	View progressBar, promotionView, parentView, specialOffertsView, prizeView;
	String adress;
	/**
	 * Filled by setOfflineData or setData and passed as extras when the promotion button is
	 * pressed; they stay null until that data is set.
	 */
	String promotion, promotionDate, promotionPassword, club;
	/**
	 * Cleared before each special-offer send and set by the reply listener, which ends the
	 * sleepAndSendSpecialOffertClick retry loop.
	 */
	boolean specialOffertsSended;
	 
	
	 /**
	  * Packs the list index and mode into arguments so onCreate can read them back after the
	  * fragment is recreated from its arguments.
	  */
	 public static ClubViewFragment newInstance(int pozition, int mode) {
		 ClubViewFragment f = new ClubViewFragment();

	        // Supply index input as an argument.
	        Bundle args = new Bundle();
	        args.putInt("clubPosition", pozition);
	        args.putInt("mode", mode);
	        f.setArguments(args);

	        return f;
	    }
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, both values fall back to 0, which means the first entry of clubList.
		clubPosition = getArguments() != null ? getArguments().getInt("clubPosition") : 0;
		mode = getArguments() != null ? getArguments().getInt("mode") : 0;
		
		appState = ((BeerShakerApp)getActivity().getApplication());
		
		LayoutInflater inflater = getSherlockActivity().getLayoutInflater();
		// The online path starts one getClubInfo attempt and then a 50 ms polling loop, because
		// getData does nothing while another request holds the ClubPager gate.
		if(appState.networkConnected){
			Layout = inflater.inflate(R.layout.fragment_club_view_online, null);
			prepareOnlineLayout(Layout);
			serverTransfer = new ServerTransfer();
			getData();
			new sleepAndGetData().execute();
		}
		else{
			Layout = inflater.inflate(R.layout.fragment_club_view_offline, null);
			prepareOfflineLayout(Layout);
			setOfflineData();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view already built in onCreate; the inflater and container passed here are
		// not used.
		return Layout;
	}

/**
 * Finds the offline layout's widgets and wires its buttons and its nested-scroll touch handling;
 * it must run before setOfflineData, which writes into these fields.
 */
public void prepareOfflineLayout(View view){ // odpala siê tylko raz - przy tworzeniu
		
		clubName = (TextView) view.findViewById(R.id.ClubView_ClubName);
		clubAdress = (TextView) view.findViewById(R.id.ClubView_ClubAdress);
		clubDetailsTV = (TextView) view.findViewById(R.id.ClubView_ClubDetails_TextView);
		promotionTV = (TextView) view.findViewById(R.id.ClubView_Promotion);
		partyTV = (TextView) view.findViewById(R.id.ClubView_Party);
		partyTV.setMovementMethod(new ScrollingMovementMethod());
		
		promotionButton = (Button) view.findViewById(R.id.ClubView_Promotion_Button);
		// The extras are read when the button is clicked, not when the listener is made, so they
		// carry whatever setOfflineData stored.
		promotionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplicationContext(), RealizePromotionActivity.class);
				intent.putExtra(getActivity().getPackageName() + ".clubName", club);
				intent.putExtra(getActivity().getPackageName() + ".promotion", promotion);
				intent.putExtra(getActivity().getPackageName() + ".promotionDate", promotionDate);
				intent.putExtra(getActivity().getPackageName() + ".promotionPassword", promotionPassword);
				startActivity(intent);
			}
		});
		
		mapButton = (Button) view.findViewById(R.id.ClubView_MapButton);
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a geo query with the URL-encoded address, for example "Main St 5" becomes
				// q=Main%20St%205, and targets the maps activity by explicit class name.
				String uri = "geo:0,0?q="+Uri.encode(adress);
			    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			    intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
			    startActivity(intent);
			}
		});
		
		parentView = view.findViewById(R.id.ClubView_ParentScrollView);
		ScrollView parentScroll = (ScrollView) view.findViewById(R.id.ClubView_ParentScrollView);
		ScrollView childScroll = (ScrollView) view.findViewById(R.id.ClubView_ChildScrollView);
		
		// Any touch on the outer scroll view hands touch interception back to the parents of the
		// inner scroll view and the party text. Returning false lets normal scrolling continue.
		parentScroll.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Let the parent scroll intercept touches again
		    	view.findViewById(R.id.ClubView_ChildScrollView).getParent().requestDisallowInterceptTouchEvent(false);
		    	view.findViewById(R.id.ClubView_Party).getParent().requestDisallowInterceptTouchEvent(false);
		       return false;
		    }
		});
		
		// While the inner scroll view is touched, its parent is told not to intercept, so the
		// inner view scrolls instead of the whole page.
		childScroll.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		
		partyTV.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Disallow the touch request for parent scroll on touch of child view
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		
		promotionTV.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Disallow the touch request for parent scroll on touch of child view
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		
		banner = (ImageView) view.findViewById(R.id.ClubView_banner);
		
		lackOfPromotion = (TextView) view.findViewById(R.id.ClubView_LackOfPromotion);
		promotionView = view.findViewById(R.id.ClubView_PromotionView);
	}

/**
 * Fills the offline layout from the local club database, using the id from the list chosen by
 * mode, and starts loading the stored banner.
 */
public void setOfflineData(){
		ClubOfflineDatabaseHandler db = new ClubOfflineDatabaseHandler(getActivity());
		ClubOffline club = new ClubOffline();
		// For a mode other than 0, 1 or 2, no lookup runs and the empty ClubOffline created above
		// is used.
		if(mode == 0){
			new GetOfflinePhotoAsync(getActivity(), appState.clubList[clubPosition].id).execute();
			clubName.setText(appState.clubList[clubPosition].name);
			club = db.getClubById(appState.clubList[clubPosition].id);
		}
		else if(mode == 1){
			new GetOfflinePhotoAsync(getActivity(), appState.favoriteClubList[clubPosition].id).execute();
			clubName.setText(appState.favoriteClubList[clubPosition].name);
			club = db.getClubById(appState.favoriteClubList[clubPosition].id);
		}
		else if(mode == 2){
			new GetOfflinePhotoAsync(getActivity(), appState.randomClubList[clubPosition].id).execute();
			clubName.setText(appState.randomClubList[clubPosition].name);
			club = db.getClubById(appState.randomClubList[clubPosition].id);
		}
		// The address is kept in a field because the map button's listener reads it later.
		adress = club.clubAdress;
		clubAdress.setText(adress);
		this.club = club.name;
		this.promotion = club.promotion;
		this.promotionDate = club.promotionDate;
		this.promotionPassword = club.promotionPassword;
		clubDetailsTV.setText(club.clubDetails);
		// A promotion of "" or "none" counts as absent: the promotion block is hidden and the "no
		// promotion" text is shown instead.
		if(!club.promotion.equals("") && !club.promotion.equals("none")){
		promotionTV.setText(club.promotion);
		}
		else{
			this.promotionView.setVisibility(View.GONE);
			this.lackOfPromotion.setVisibility(View.VISIBLE);
		}
		partyTV.setText(club.clubString);
		
	}

/**
 * Finds the online layout's widgets, which add prize and special-offer views to the offline set,
 * and wires the same buttons and touch handling.
 */
public void prepareOnlineLayout(View view){ // odpala siê tylko raz - przy tworzeniu
	
	clubName = (TextView) view.findViewById(R.id.ClubView_ClubName);
	clubAdress = (TextView) view.findViewById(R.id.ClubView_ClubAdress);
	clubDetailsTV = (TextView) view.findViewById(R.id.ClubView_ClubDetails_TextView);
	promotionTV = (TextView) view.findViewById(R.id.ClubView_Promotion);
	partyTV = (TextView) view.findViewById(R.id.ClubView_Party);
	partyTV.setMovementMethod(new ScrollingMovementMethod());
	prizesImage = (ImageView) view.findViewById(R.id.ClubView_Prizes_ImageView);
	prizesNumberTV = (TextView) view.findViewById(R.id.ClubView_NumberOfPrizes);
	prizesNumberTV2 = (TextView) view.findViewById(R.id.ClubView_NumberOfPrizes2);
	// categoryPhoto1 and prizesImage refer to the same ImageView id.
	categoryPhoto1 = (ImageView) view.findViewById(R.id.ClubView_Prizes_ImageView);
	categoryPhoto2 = (ImageView) view.findViewById(R.id.ClubView_Prizes_ImageView2);
	specialOffertsTV = (TextView) view.findViewById(R.id.ClubView_SpecialOfferts_TextView);
	specialOffertsImage = (ImageView) view.findViewById(R.id.ClubView_SpecialOfferts_ImageView);
	
	promotionButton = (Button) view.findViewById(R.id.ClubView_Promotion_Button);
	promotionButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity().getApplicationContext(), RealizePromotionActivity.class);
			intent.putExtra(getActivity().getPackageName() + ".clubName", club);
			intent.putExtra(getActivity().getPackageName() + ".promotion", promotion);
			intent.putExtra(getActivity().getPackageName() + ".promotionDate", promotionDate);
			intent.putExtra(getActivity().getPackageName() + ".promotionPassword", promotionPassword);
			startActivity(intent);
		}
	});
	
	specialOffertsView = view.findViewById(R.id.ClubView_SpecialOffertsView);
	specialOffertsButton = (Button) view.findViewById(R.id.ClubView_SpecialOffertsButton);
	// Picks the club id the same way as mode, where 1 means favorites, 2 means random and anything
	// else means clubList. If the offer was already sent for this club, the button starts disabled
	// with the "taking part" background.
	if(appState.specialOffertClickedIds.contains((mode == 1 ? appState.favoriteClubList : mode == 2 ? appState.randomClubList : appState.clubList)[clubPosition].id)){
		specialOffertsButton.setEnabled(false);
		specialOffertsButton.setBackgroundResource(R.drawable.bierzesz_udzial);
	}
	specialOffertsButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Shows a blank progress dialog, then makes one send attempt and starts a 50 ms retry
			// loop, because sendSpecialOffertClick does nothing while the ClubPager gate is held.
			progressDialog = ProgressDialog.show(getActivity(), "","");
			specialOffertsSended = false;
			sendSpecialOffertClick();
			new sleepAndSendSpecialOffertClick().execute();
		}
	});
	
	mapButton = (Button) view.findViewById(R.id.ClubView_MapButton);
	mapButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String uri = "geo:0,0?q="+Uri.encode(adress);
		    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		    intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
		    startActivity(intent);
		}
	});
	
	parentView = view.findViewById(R.id.ClubView_ParentScrollView);
	ScrollView parentScroll = (ScrollView) view.findViewById(R.id.ClubView_ParentScrollView);
	ScrollView childScroll = (ScrollView) view.findViewById(R.id.ClubView_ChildScrollView);
	
	parentScroll.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        // Let the parent scroll intercept touches again
	    	view.findViewById(R.id.ClubView_ChildScrollView).getParent().requestDisallowInterceptTouchEvent(false);
	    	view.findViewById(R.id.ClubView_Party).getParent().requestDisallowInterceptTouchEvent(false);
	       return false;
	    }
	});
	
	childScroll.setOnTouchListener(new View.OnTouchListener() {

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        v.getParent().requestDisallowInterceptTouchEvent(true);
	        return false;
	    }
	});
	
	partyTV.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        // Disallow the touch request for parent scroll on touch of child view
	        v.getParent().requestDisallowInterceptTouchEvent(true);
	        return false;
	    }
	});
	
	promotionTV.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        // Disallow the touch request for parent scroll on touch of child view
	        v.getParent().requestDisallowInterceptTouchEvent(true);
	        return false;
	    }
	});
	
	progressBar = view.findViewById(R.id.ClubView_ProgressBar);
	banner = (ImageView) view.findViewById(R.id.ClubView_banner);
	
	lackOfPrizes = (TextView) view.findViewById(R.id.ClubView_LackOfPrizes);
	lackOfPromotion = (TextView) view.findViewById(R.id.ClubView_LackOfPromotion);
	promotionView = view.findViewById(R.id.ClubView_PromotionView);
	prizeView = view.findViewById(R.id.ClubView_prizesView);
}

	/**
	 * Writes a getClubInfo reply into the online widgets and then swaps the progress bar for the
	 * content. It does nothing if the fragment is no longer attached, since getResources needs an
	 * activity.
	 */
	public void setData(JSONObject jsonObj){	 
		if(isAdded()){
			try{
			clubDetailsTV.setText(jsonObj.getString("ClubInfo"));
			partyTV.setText(jsonObj.getString("PartyTittle"));
			adress = jsonObj.getString("Adress");
			clubAdress.setText(adress);
			
			JSONArray promotionList = jsonObj.getJSONArray("Promotions");
			// With an empty promotion list, the promotion block is hidden and the "no promotion"
			// label is shown.
			if(promotionList.length() == 0){
				this.promotionView.setVisibility(View.GONE);
				this.lackOfPromotion.setVisibility(View.VISIBLE);
			}
			// Only the first promotion is used. Its array holds [text, date, password] at indexes
			// 0, 1 and 2.
			for(int i=0; i<promotionList.length(); i++){
				if(i == 0){
					JSONArray promotion = promotionList.getJSONArray(i);
					promotionTV.setText(promotion.getString(0));
					this.promotion = promotion.getString(0);
					this.promotionDate = promotion.getString(1);
					this.promotionPassword = promotion.getString(2);
				}
			}
			
			// With no prizes, the prize block is hidden; with exactly one, the second category
			// photo is hidden.
			JSONArray prizeList = jsonObj.getJSONArray("Prizes");
			if(prizeList.length() == 0){
				this.prizeView.setVisibility(View.GONE);
				this.lackOfPrizes.setVisibility(View.VISIBLE);
			}
			if(prizeList.length() == 1){
				this.categoryPhoto2.setVisibility(View.GONE);
			}
			// At most two prizes are shown. Each prize array holds the category name at index 0
			// and the count at index 2.
			for(int i=0; i<2 && i<prizeList.length(); i++){
				if(i == 0){
					JSONArray prize = prizeList.getJSONArray(i);
					// A count of "3" is shown as "x3".
					prizesNumberTV.setText("x" +  prize.getString(2));
					// The category name is compared with string resources: the double-beer and
					// drink categories get their own pictures, and any other name falls back to
					// the discount picture.
					if(prize.getString(0).equals(getResources().getString(R.string.PrizeCat_DoubleBeer))){
						categoryPhoto1.setBackgroundResource(R.drawable.podwojne_piwo);
					}
					else if(prize.getString(0).equals(getResources().getString(R.string.PrizeCat_Drink))){
						categoryPhoto1.setBackgroundResource(R.drawable.drink);
					}
					else{
						categoryPhoto1.setBackgroundResource(R.drawable.znizka);
					}
				}
				if(i == 1){
					JSONArray prize = prizeList.getJSONArray(i);
					prizesNumberTV2.setText("x" +  prize.getString(2));
					if(prize.getString(0).equals(getResources().getString(R.string.PrizeCat_DoubleBeer))){
						categoryPhoto2.setBackgroundResource(R.drawable.podwojne_piwo);
					}
					else if(prize.getString(0).equals(getResources().getString(R.string.PrizeCat_Drink))){
						categoryPhoto2.setBackgroundResource(R.drawable.drink);
					}
					else{
						categoryPhoto2.setBackgroundResource(R.drawable.znizka);
					}
				}
			}
			}
			catch(JSONException js){}
			
			// This also runs after a JSONException, which is swallowed, so fields read before the
			// missing key stay filled and the rest keep their layout defaults.
			this.progressBar.setVisibility(View.GONE);
			this.parentView.setVisibility(View.VISIBLE);
		}
	}


 /**
  * Sends one getClubInfo request and starts the banner download, but only if the shared ClubPager
  * gate is open. The gate is closed here and reopened by the listener on any reply, including a
  * null one.
  */
 public void getData(){
	 try{
	 if(ClubPager.startDownloadAvailable){
		 ClubPager.startDownloadAvailable = false;
		 
		 if(serverTransfer == null)
			 serverTransfer = new ServerTransfer();
			 
			// The listener replaces any earlier one on this ServerTransfer, including the
			// special-offer listener set by sendSpecialOffertClick.
			serverTransfer.setRespondListener(new ServerTransfer.RespondListener(){
		
			@Override
			public void onReceive(JSONObject jsonobj) {
				
				if(jsonobj != null){
					if(isAdded()){
					String tag = "";
					String getClubInfoTAG = getResources().getString(R.string.TAG_getClubInfo);
					try{
					tag = jsonobj.getString("TAG");
					} catch(JSONException jss){
						;
					}
					// Only a reply whose TAG matches getClubInfo fills the view and sets
					// dataDownloaded, which stops the sleepAndGetData loop. A missing TAG leaves
					// tag as "", so the reply is ignored.
					if(tag.equals(getClubInfoTAG)){
						setData(jsonobj);
						dataDownloaded = true;
					}
				}
			}
				ClubPager.startDownloadAvailable = true;
			}
			});
		
			// The club name shown comes from the in-memory list, not from the server reply. For a
			// mode other than 0, 1 or 2, no request is sent.
			if(mode == 0){
				serverTransfer.getClubInfo(getActivity(), appState.clubList[clubPosition].id, appState.userName, appState.apiKey);
				new GetPhotoAsync(getActivity(), appState.clubList[clubPosition].id).execute();
				club = appState.clubList[clubPosition].name;
				clubName.setText(club);
			}
			else if(mode == 1){
				serverTransfer.getClubInfo(getActivity(), appState.favoriteClubList[clubPosition].id, appState.userName, appState.apiKey);
				new GetPhotoAsync(getActivity(), appState.favoriteClubList[clubPosition].id).execute();
				club = appState.favoriteClubList[clubPosition].name;
				clubName.setText(club);
			}
			if(mode == 2){
				serverTransfer.getClubInfo(getActivity(), appState.randomClubList[clubPosition].id, appState.userName, appState.apiKey);
			new GetPhotoAsync(getActivity(), appState.randomClubList[clubPosition].id).execute();
			club = appState.randomClubList[clubPosition].name;
			clubName.setText(club);
			}
		}
		 
		
	}catch(Exception e){
		;
	}
 }
 
 /**
  * Sends the special-offer click for the current club through the same shared gate as getData, so
  * only one request is outstanding at a time; if the gate is closed, the retry loop calls this
  * again 50 ms later.
  */
 public void sendSpecialOffertClick(){
	 if(ClubPager.startDownloadAvailable){
		 ClubPager.startDownloadAvailable = false;
		 
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener(){
		
			@Override
			public void onReceive(JSONObject jsonobj) {
				
				if(jsonobj != null){
					if(isAdded()){
					int status;
					String TAG = "";
					String setSpecialOffertTAG = getResources().getString(R.string.TAG_setSpecialOffertClicked);
					try{
					TAG = jsonobj.getString("TAG");
					if(TAG.equals(setSpecialOffertTAG)){
						status = jsonobj.getInt("Status");
						// Status 1 means the server accepted the click. The club id is recorded in
						// appState so a recreated fragment starts with the button disabled. Any
						// other status only ends the retry loop and closes the dialog.
						if(status == 1){
							specialOffertsSended = true;
							appState.addSpecialOffertsId((mode == 1 ? appState.favoriteClubList : mode == 2 ? appState.randomClubList : appState.clubList)[clubPosition].id);
							specialOffertsButton.setEnabled(false);
							specialOffertsButton.setBackgroundResource(R.drawable.bierzesz_udzial);
							progressDialog.dismiss();
						}
						else{
							specialOffertsSended = true;
							progressDialog.dismiss();
						}
					} 
					} catch(JSONException jss){
						;
					}
				}
			}
				ClubPager.startDownloadAvailable = true;
			}
		});
		
		// Uses the same mode-to-list selection as the button setup, so the id sent matches the id
		// recorded on success.
		serverTransfer.setSpecialOffertClicked(getActivity(), (mode == 1 ? appState.favoriteClubList : mode == 2 ? appState.randomClubList : appState.clubList)[clubPosition].id, appState.userName, appState.apiKey);
	 }
 }
 
  

  /**
   * Loads the banner stored in app-private files for the offline view and shows it on the main
   * thread.
   */
  protected class GetOfflinePhotoAsync extends AsyncTask<String, Void, Bitmap> {
	  Context cont;
	  int clubId;
		public GetOfflinePhotoAsync(Context context, int clubId) {
			cont = context;
			this.clubId = clubId;
		}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {

			 
			// The file name is "ad" plus the club id, so id 17 reads "ad17.png". Any exception
			// leaves bitmap null, and the banner is then set to no image but still made visible.
			bitmap = decodeFile(getActivity().getFileStreamPath("ad" + clubId + ".png"));
	    }  catch (Exception e) {}
	    return bitmap;
	}



	@Override
	protected void onPostExecute(Bitmap bitmap) {
		banner.setImageBitmap(bitmap);
		banner.setVisibility(View.VISIBLE);
	}
  }
  
  /**
   * Downloads the club banner over HTTP in the background and shows it on the main thread. On any
   * exception, the result is null.
   */
  protected class GetPhotoAsync extends AsyncTask<String, Void, Bitmap> {
	  Context cont;
	  int clubId;
		public GetPhotoAsync(Context context, int clubId) {
			cont = context;
			this.clubId = clubId;
		}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {

			// The URL is the URL_banners resource string with the club id appended as decimal
			// text.
			String url = cont.getResources().getString((R.string.URL_banners)) +
					Integer.toString(clubId);
	
			URL newurl = new URL(url); 
			InputStream inputStream = newurl.openConnection().getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream); 
			inputStream.close();
			
	    }  catch (Exception e) {}
	    return bitmap;
	}
	



	@Override
	protected void onPostExecute(Bitmap bitmap) {
		banner.setImageBitmap(bitmap);
		banner.setVisibility(View.VISIBLE);
	}
}
  
  /**
   * Decodes an image file in two passes, reading only the bounds first and then decoding with a
   * power-of-two sample size so the longer side lands near 300 dp. It returns null on IOException.
   */
  private Bitmap decodeFile(File f){
      Bitmap b = null;

      // 300 dp converted to pixels for this screen, so 600 px at a density of 2.0.
      final float IMAGE_MAX_SIZE = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()); 

      FileInputStream fis = null;
      try {
          //Decode image size
          BitmapFactory.Options o = new BitmapFactory.Options();
          // The first pass reads only outWidth and outHeight, without allocating pixels.
          o.inJustDecodeBounds = true;
          o.inDither = false;
          o.inPurgeable = true;
          o.inInputShareable = true;



          fis = new FileInputStream(f);
          BitmapFactory.decodeStream(fis, null, o);
          fis.close();

          int scale = 1;
          // The scale is 2 raised to round(log2(longSide / max)). For a 2400x1800 image with a 600
          // px limit, 600/2400 = 0.25, log(0.25)/log(0.5) = 2 and the scale is 4, so the image
          // decodes at 600x450. Images within the limit keep a scale of 1.
          if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
              scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                      (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
          }

          //Decode with inSampleSize
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inSampleSize = scale;
          o2.inDither = false;
          o2.inPurgeable = true;
          o2.inInputShareable = true;

          fis = new FileInputStream(f);
          b = BitmapFactory.decodeStream(fis, null, o2);
          fis.close();
      }catch (IOException e) {
      }
      return b;
  }
  
  
  
  
  /**
   * Polls getData every 50 ms until a club-info reply has been applied, the fragment is detached,
   * or onDestroy has run.
   */
  private class sleepAndGetData extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        try {
	            Thread.sleep(50);
	        } catch (InterruptedException e) {
	        	;
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        // The post-execute step runs on the main thread, so each retry calls getData there and
	        // then schedules the next 50 ms wait.
	        if(isAdded() && !fragmentDestroyed && dataDownloaded != true){
	        	getData();
	        	new sleepAndGetData().execute();
	        }
	    }
	}
  
  /**
   * Polls sendSpecialOffertClick every 50 ms until a reply with the matching tag arrives, or until
   * the fragment is detached or destroyed.
   */
  private class sleepAndSendSpecialOffertClick extends AsyncTask<Void, Void, Void> {
	    @Override
	    protected Void doInBackground(Void... arg0) {
	        try {
	            Thread.sleep(50);
	        } catch (InterruptedException e) {
	        	;
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        if(isAdded() && !fragmentDestroyed && specialOffertsSended != true){
	        	sendSpecialOffertClick();
	        	new sleepAndSendSpecialOffertClick().execute();
	        }
	    }
	}
  
  /**
   * Both flags start false. fragmentDestroyed stops both polling loops; dataDownloaded stops only
   * the club-info loop.
   */
  boolean fragmentDestroyed, dataDownloaded;
	@Override
	public void onDestroy() {
		// Set before super.onDestroy so any pending post-execute step sees it and schedules no
		// further retries.
		fragmentDestroyed = true;
		super.onDestroy();
	}
 }
