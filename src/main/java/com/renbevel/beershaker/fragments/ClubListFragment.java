/*
 * Lists either every club (mode 0) or the favorite clubs (mode 1), copied from the app state's
 * arrays. Any other mode gives an empty list. The adapter groups the rows by the first letter of
 * each name for fast scrolling. Each row shows the club name in bold and, below it, the first
 * string stored for the club in the offline database. A tap forwards the row position to the
 * static listener.
 */
package com.renbevel.beershaker.fragments;

import android.content.Context;
import android.graphics.Typeface;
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClubListFragment extends SherlockFragment {
	BeerShakerApp appState;
	ListView clubsListView;
	ArrayList<Club> clubsArrayList;
	
	/**
	 * Static, so one listener is shared by every instance, and the last one set wins.
	 */
	static ListItemClickedListener listItemClickedListener = null;   
	public interface ListItemClickedListener {
        void onClick(int position);
    }
	public void setListItemClickedListener(ListItemClickedListener listener) {
		listItemClickedListener = listener;
	}
	     
    /**
     * The mode goes into the arguments Bundle, so it is still there when the system re-creates the
     * fragment.
     */
    public static ClubListFragment create(int mode) {
    	ClubListFragment f = new ClubListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }
	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		int mode = 0;
		if (getArguments() != null) {
            mode = getArguments().getInt("mode");
        }
		
		appState = ((BeerShakerApp)getActivity().getApplication());
		View view = inflater.inflate(R.layout.fragment_clublist, container, false);				
		
		//----------------------Create lists---------------------
		clubsArrayList = new ArrayList<Club>();
		if(mode == 0)
			for(int i=0;i<appState.clubList.length;i++) clubsArrayList.add(appState.clubList[i]);
		else if(mode == 1)
			for(int i=0;i<appState.favoriteClubList.length;i++) clubsArrayList.add(appState.favoriteClubList[i]);
		
		//----------------------The view itself---------------------
		clubsListView = (ListView) view.findViewById(R.id.clubListView);
		clubsListView.setFastScrollEnabled(true);
		
		final ClubsIndexerAdapter adapter = new ClubsIndexerAdapter(getActivity(),android.R.layout.simple_list_item_1, clubsArrayList);
		clubsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is an index into the list as shown, so in mode 1 it counts
				// favorites, not entries of clubList.
				listItemClickedListener.onClick(position);
			}
		});  
		
		clubsListView.setAdapter(adapter);			
		return view;
	}
	
	public class ClubsIndexerAdapter extends ArrayAdapter<Club> implements SectionIndexer
    {

        private ArrayList<Club> clubsArrayList;	
        HashMap<String, Integer> alphaIndexer;
		String[] sections;
		
        public ClubsIndexerAdapter(Context context, int textViewResourceId,List<Club> objects) 
        {
            super(context, textViewResourceId, objects);

            // The cast needs an ArrayList; here it is the same list handed to super, so the
            // adapter and this field see the same items.
            this.clubsArrayList = (ArrayList<Club>) objects;

            // first position of each initial letter, walking backwards so the lowest index wins
            alphaIndexer = new HashMap<String, Integer>();
            int size = this.clubsArrayList.size();

            for (int i = size - 1; i >= 0; i--) 
            {
                Club el = this.clubsArrayList.get(i);
                String name = el.name;                
                // Keys on the first character of the name, so every name must be non-empty, and
                // case matters: "a" and "A" form separate sections.
                alphaIndexer.put(name.substring(0,1), i);
            }

            Set<String> sectionLetters = alphaIndexer.keySet();
            Iterator<String> it = sectionLetters.iterator(); 
            ArrayList<String> sectionList = new ArrayList<String>();
            while(it.hasNext()){
           	 String key = it.next();
           	 sectionList.add(key);    	 
            }       

            // Natural String order puts capitals before lowercase; e.g. names Bar, Alpha, Bistro
            // give sections [A, B], with A at 1 and B at 0.
            Collections.sort(sectionList);

            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }
        
        @Override
        public int getPositionForSection(int section)
        {
        	String letter = sections[section];
            // A section index outside sections throws; the Integer is unboxed into the returned
            // position.
            return alphaIndexer.get(letter);
        }

		@Override
		public int getSectionForPosition(int arg0) {
			return 0;
		}

		@Override
		public Object[] getSections() {			
			return sections;
		}				
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
              // Builds a new row view on every call, so nothing set on an earlier row carries
              // over.
              LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              View v = vi.inflate(R.layout.listview_row_club_list, null);

              Club club = clubsArrayList.get(position);		
              if(club != null) 
              {
            	TextView clubName = (TextView) v.findViewById(R.id.clubName);
            	TextView clubText = (TextView) v.findViewById(R.id.clubText);
            	
            	if(clubName != null){
      				SpannableString sString = new SpannableString(club.name);
      				sString.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, sString.length(), 0);
      				sString.setSpan(new StyleSpan(Typeface.BOLD), 0, sString.length(), 0); 
      				sString.setSpan(new ForegroundColorSpan(0xFF333333), 0, sString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
      				clubName.setText(sString);     
            	}
            	
            	if(clubText != null){            		
	            	// Opens a handler and queries it once per row shown; only the first string of
	            	// the result is used.
	            	ClubOfflineDatabaseHandler db = new ClubOfflineDatabaseHandler(getActivity());
	            	ArrayList<String> offClub = db.getClubString(club.id);
	            	
	            	// "", "none" and "null" all count as no description and leave the subtitle
	            	// blank.
	            	if(!offClub.get(0).equals("") && !offClub.get(0).equals("none") && !offClub.get(0).equals("null")){
	            		SpannableString sString2 = new SpannableString(offClub.get(0));
	            		sString2.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, sString2.length(), 0);                		
	            		sString2.setSpan(new ForegroundColorSpan(0xFF4D4D4D), 0, sString2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);          		
	            		clubText.setText(sString2);
	            	}
	            	else{
	            		clubText.setText("");
	            	}
            	}
              }

              return v;
        }
    }

}
