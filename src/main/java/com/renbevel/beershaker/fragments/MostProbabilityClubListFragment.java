/*
 * Shows the app's most-probability clubs as a numbered list and reports taps through a listener
 * shared by every instance. onCreateView copies the app's club array into a list and binds it to
 * the inner adapter, whose rows show "n. name" in bold yellow above a gray line read from the
 * offline club database. On a tap, the row's club id is converted to an index in the app's full
 * club list before the listener is called. The listener is static and is called without a null
 * check, so it has to be set before rows can be tapped.
 */
package com.renbevel.beershaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;

public class MostProbabilityClubListFragment extends SherlockFragment {
	public interface ListItemClickedListener{
		public void onClick(int index);
	}
	
	 /**
	  * Writes the static field, so the listener set last, from any instance, is the one every
	  * instance calls.
	  */
	 public void setListItemClickedListener(ListItemClickedListener listener) {
			MostProbabilityClubListFragment.listItemClickedListener = listener;
	}
	
	static ListItemClickedListener listItemClickedListener = null;
	
	BeerShakerApp appState;
	ListView clubsListView;
	ArrayList<Club> clubsArrayList;

	public MostProbabilityClubListFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		appState = (BeerShakerApp)getActivity().getApplication();
		
		View view = inflater.inflate(R.layout.fragment_most_probability_clublist, null, false);
		
		Club list[] = appState.getMostProbabilityClubs();
		
		clubsArrayList = new ArrayList<Club>();
		// Copied element by element because the adapter and the click handler both read this list
		// by row position.
		for(int i = 0; i < list.length; i++) clubsArrayList.add(list[i]);
		
		clubsListView = (ListView) view.findViewById(R.id.clubListView);
		
		MostProbabilityClubAdapter adapter = new MostProbabilityClubAdapter(getActivity(), android.R.layout.simple_list_item_1, clubsArrayList);
		
		clubsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The position is a row in this short list, not in the app's club list. Looking
				// the club up by id gives the index the listener works with: tapping the third row
				// reads position 2, takes that club's id and passes getClubIndexById(id).
				listItemClickedListener.onClick(appState.getClubIndexById(clubsArrayList.get(position).id));
			}
			
		});
		
		clubsListView.setAdapter(adapter);

		return view;
	}
	
	/**
	 * Builds each row from the same list the fragment's click handler reads, so row positions and
	 * click positions match.
	 */
	public class MostProbabilityClubAdapter extends ArrayAdapter<Club>{

		 private ArrayList<Club> clubs;
		 
		 public MostProbabilityClubAdapter(Context context, int textViewResourceId, ArrayList<Club> clubs) {
	            super(context, textViewResourceId, clubs);
	            this.clubs = clubs;
	       }
		 
		 @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
			 
			 View v = convertView;
	         // Reuses a recycled row when the ListView supplies one and inflates the custom row
	         // layout only when none is available.
	         if (v == null) {
	             LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             v = vi.inflate(R.layout.listview_row_most_probability, null);
	         }
	         Club club = clubs.get(position);
	         if (club != null) {
	        	 TextView clubName = (TextView) v.findViewById(R.id.listviewRowMostProbabilityClubName);
	        	 TextView party = (TextView) v.findViewById(R.id.listviewRowMostProbabilityParty);
	      
	        	 if (clubName != null) {
	        		 // Position is zero-based, so the first row reads "1. " followed by the club
	        		 // name.
	        		 SpannableString s = new SpannableString(Integer.toString((position+1)) + ". " + club.name);
	        		 s.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s.length(), 0);
	        		 s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
	        		 s.setSpan(new ForegroundColorSpan(0xffe2dd29), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        		 clubName.setText(s);
	        		 
	        	 }
	        	 if (party != null) { 
	        		 // A new database handler is created each time a row is bound, and it is asked
	        		 // for that club's strings by id.
	        		 ClubOfflineDatabaseHandler db = new ClubOfflineDatabaseHandler(getActivity());
	        		 ArrayList<String> clubString = db.getClubString(club.id);
	        		 
	        		 // Only the first string is shown. Empty, "none" and "null" values clear the
	        		 // text, so a recycled row does not keep the previous club's line.
	        		 if(!clubString.get(0).equals("") && !clubString.get(0).equals("none") && !clubString.get(0).equals("null")){
		        		 SpannableString s = new SpannableString(clubString.get(0));
		        		 s.setSpan(new TypefaceSpan(getActivity(), "segoeui" ), 0, s.length(), 0);
		        		 s.setSpan(new ForegroundColorSpan(0xffb3b3b3), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        		 party.setText(s);
	        		 }
	        		 else party.setText("");
	        	 }
	         }
	         return v;
	         }
	}
}
