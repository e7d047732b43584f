/*
 * Shows one person's profile page: name, Facebook photo, gender icon, birthday and location.
 * newInstance stores the login and display name as arguments. onCreateView reads them back,
 * inflates the layout, caches its views through prepareLayout, sets the reply handler and then
 * asks ServerTransfer for the person's info, using the current user's name and API key. The
 * handler fills the views when the reply's TAG matches, starts GetPhotoAsync for the photo,
 * reveals the content and notifies a static listener.
 */
package com.renbevel.beershaker.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.ServerTransfer;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonPageViewFragment extends SherlockFragment {
	
	View generalInfo;
	ImageView profilePhoto;
	TextView nameTV;
	ImageView genderIcon;
	TextView birthdayTV;
	TextView locationTV;
	public ImageView randomDivider;
	public View randomButtons;
	View progressBar;
	public View parentView;
	View Layout;
	
	ServerTransfer serverTransfer;
	
	String userLogin;
	String userName;
	
	BeerShakerApp appState;
	
	/**
	 * Static, so it is shared by all instances, and the listener set last receives every
	 * instance's notification.
	 */
	static PersonDataDownloadedListener personDataDownloadedListener = null;
	
	 public void setPersonDataDownloadedListener(PersonDataDownloadedListener listener) {
			PersonPageViewFragment.personDataDownloadedListener = listener;
	 }
	 
	 
	 public interface PersonDataDownloadedListener{
			public void onDataDownloaded();
	 }
	
	 /**
	  * Puts both values in the arguments Bundle, which the framework keeps when it recreates the
	  * fragment, instead of holding them only in fields.
	  */
	 public static PersonPageViewFragment newInstance(String userLogin, String userName) {
		 PersonPageViewFragment f = new PersonPageViewFragment();

	        Bundle args = new Bundle();
	        args.putString("userLogin", userLogin);
	        args.putString("userName", userName);
	        f.setArguments(args);
	        return f;
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Without arguments, both fields stay null.
	        userLogin = getArguments() != null ? getArguments().getString("userLogin") : null;
	        userName = getArguments() != null ? getArguments().getString("userName") : null;
	        
	        appState = (BeerShakerApp)getActivity().getApplication();
	        
			Layout = inflater.inflate(R.layout.fragment_person_page, null, false);
			
			prepareLayout(Layout);
			
			// A new transfer object is created for each view creation, and its handler is attached
			// before the request below is sent.
			serverTransfer = new ServerTransfer();
			setServerTransfer();
			
			// The credentials come from the signed-in user in app state, while userLogin selects
			// whose page is fetched.
			serverTransfer.getPersonPageInfo(getActivity(), appState.userName, appState.apiKey, userLogin);
			
	        return Layout;
	 }
	
	 /**
	  * Looks up the views once so the reply handler can fill them. It runs in onCreateView before
	  * the request is sent.
	  */
	 public void prepareLayout(View view){
			
			generalInfo = view.findViewById(R.id.PersonPage_General);
			profilePhoto = (ImageView) view.findViewById(R.id.personPageProfilePhoto);
			nameTV = (TextView) view.findViewById(R.id.PersonPage_PersonName_TextView);
			genderIcon = (ImageView) view.findViewById(R.id.PersonPage_genderIcon);
			birthdayTV = (TextView) view.findViewById(R.id.PersonPage_Birthday_TextView);
			locationTV = (TextView) view.findViewById(R.id.PersonPage_Location_TextView);
			progressBar = view.findViewById(R.id.PersonPage_ProgressBar);
			parentView = view.findViewById(R.id.PersonPage_ParentLayout);
			randomButtons = view.findViewById(R.id.PersonPage_RandomButtons);
			randomDivider = (ImageView) view.findViewById(R.id.PersonPage_RandomDivider);
		}
		 
	 
	 private void setServerTransfer() {
		 
		 serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {

			@Override
			public void onReceive(JSONObject json) {
				
				 // getResources and getActivity need an attached fragment, so replies arriving
				 // after it is detached are ignored.
				 if(json != null && isAdded()){
					 
					 String getPersonPageInfoTAG = getResources().getString(R.string.TAG_getPersonPageInfo);
					 
					 try {
						 
						 // The TAG field identifies which request this reply answers. Replies with
						 // any other TAG fill nothing, but they still fall through to reveal the
						 // page below.
						 if(json.getString("TAG").equals(getPersonPageInfoTAG)){
							 
							 SpannableString s = new SpannableString(userName);
			        		 s.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s.length(), 0);
			        		 s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
			        		 s.setSpan(new ForegroundColorSpan(0xff333333), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			        		 nameTV.setText(s);
							 
							 String userFbId = json.getString("UserFbId");
							 
							 // An empty Facebook id skips the download, leaving the default photo.
							 if(!userFbId.equals("")) {
								 new GetPhotoAsync().execute(userFbId);
							 }
							 
							 String gender = json.getString("UserGender");
							 
							 // Any value other than "female", including an empty one, gets the
							 // second icon.
							 if(gender.equals("female")) genderIcon.setBackgroundResource(R.drawable.kobieta);
							 	else genderIcon.setBackgroundResource(R.drawable.mezczyzna);
							 
							 String birthday = json.getString("UserBirthday");
							 
							 SpannableString s1;
							 
							 if(gender.equals("female")) s1 = new SpannableString("urodzona: " + birthday);
							 else s1 = new SpannableString("urodzony: " + birthday);
							 
			        		 s1.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s1.length(), 0);
			        		 // The labels "urodzona:" and "urodzony:" are both 9 characters long.
			        		 // So indices 0 to 8 get the lighter gray, the space at index 9 keeps
			        		 // the default color, and the date from index 10 on gets the darker
			        		 // gray.
			        		 s1.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, 9, 0);
			        		 s1.setSpan(new ForegroundColorSpan(0xff333333), 10, s1.length(), 0);
			        		 birthdayTV.setText(s1);
			        		 
			        		 String location = json.getString("UserLocation");
							 SpannableString s2 = new SpannableString("skąd: " + location);
			        		 s2.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s2.length(), 0);
			        		 // "skąd:" is 5 characters long, so the label spans indices 0 to 4,
			        		 // the space at index 5 is skipped, and the location starts at index
			        		 // 6.
			        		 s2.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, 5, 0);
			        		 s2.setSpan(new ForegroundColorSpan(0xff333333), 6, s2.length(), 0);
							 locationTV.setText(s2);
						 }
					 }
					 catch (JSONException e) {
						
					}
					
					// Reached even when parsing throws or the TAG does not match, so the progress
					// bar is hidden and content shown for any non-null reply while the fragment is
					// added; a null reply leaves the spinner up.
					progressBar.setVisibility(View.GONE);
					parentView.setVisibility(View.VISIBLE);
					// The notification is sent only when a listener has been set. It follows the
					// visibility change, so the listener sees the page already shown.
					if(PersonPageViewFragment.personDataDownloadedListener != null) PersonPageViewFragment.personDataDownloadedListener.onDataDownloaded();
				 }
			}
			 
		 });
	 }
	 
	 /**
	  * Downloads the profile picture off the UI thread and hands it to the photo view when it
	  * finishes.
	  */
	 protected class GetPhotoAsync extends AsyncTask<String, Void, Bitmap> {

			@Override
			protected Bitmap doInBackground(String... params) {
				
				Bitmap bitmap = null;
				
				try {
					// Asks the Graph API picture endpoint for a 200 by 200 image of the given
					// Facebook id.
					String imageURL = "https://graph.facebook.com/"+params[0]+"/picture?width=200&height=200";
					URL newurl = new URL(imageURL);
					URLConnection connection = newurl.openConnection();
					InputStream inputStream = connection.getInputStream();
					// decodeStream returns null for data it cannot decode. Any exception thrown in
					// this block also leaves the bitmap null, so the UI keeps its default image.
					bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					
				} 
				catch (Exception e) { }
				
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Runs on the UI thread; a null bitmap leaves the default image.
				if(bitmap != null) profilePhoto.setImageBitmap(bitmap); 
			}
		
		}
}
