/*
 * Lists the clubs that have promotions, read from the local club database, in a fast-scrolling
 * list indexed by first letter. onCreateView loads the clubs, builds a ClubsIndexerAdapter over
 * them and wires row clicks; the adapter computes its letter sections once, in its constructor.
 * Both a row click and a click on the row's button hand the ClubOffline to the static listener set
 * by the host, which must therefore be set before the user taps.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.ClubOffline;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PromotionListFragment extends SherlockFragment {
	BeerShakerApp appState;
    ListView clubsListView;
	ArrayList<ClubOffline> clubsArrayList;

    public void setListItemClickedListener(ListItemClickedListener listener){
		PromotionListFragment.listItemClickedListener = listener;
	}
	/**
	 * Static, so the last listener set through any instance is used by all of them.
	 */
	static ListItemClickedListener listItemClickedListener = null;
	public interface ListItemClickedListener{
		void onClick(ClubOffline club);
		void onClickButton(ClubOffline club); 
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {    
	    appState = ((BeerShakerApp) getActivity().getApplication());
	    View view = inflater.inflate(R.layout.fragment_promotionlist, null, false);
	    
	    
		ClubOfflineDatabaseHandler db = new ClubOfflineDatabaseHandler(getActivity());
		clubsArrayList = db.getClubsWithPromotions();
		
		clubsListView = (ListView) view.findViewById(R.id.promotionListView);      
		// Fast scrolling uses the adapter's SectionIndexer methods to show letters and jump
		// between them.
		clubsListView.setFastScrollEnabled(true); 
		
		ClubsIndexerAdapter adapter = new ClubsIndexerAdapter(getActivity(),android.R.layout.simple_list_item_1,clubsArrayList);

		clubsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition returns the adapter's ClubOffline for that row, which is
				// passed straight to the listener.
				ClubOffline currClub = (ClubOffline) parent.getItemAtPosition(position);
				listItemClickedListener.onClick(currClub);
			}
		});
        
        clubsListView.setAdapter(adapter);
	    
	    return view;
	}
	
	/*
	 * Adapter with section indexer implemented
	 */
	public class ClubsIndexerAdapter extends ArrayAdapter<ClubOffline> implements SectionIndexer {
	    /**
	     * This is the same list object the fragment passed in. The constructor casts it, so
	     * callers must pass an ArrayList.
	     */
	    private ArrayList<ClubOffline> clubsArrayList;
	    HashMap<String, Integer> alphaIndexer;
	    String[] sections;
	    
		
		public ClubsIndexerAdapter(Context context, int textViewResourceId, List<ClubOffline> objects) {
			super(context, textViewResourceId, objects);
			clubsArrayList = (ArrayList<ClubOffline>) objects;
			
			alphaIndexer = new HashMap<String, Integer>();
            int size = clubsArrayList.size();
         
            // Going from the end to the start leaves each letter mapped to its lowest index. For
            // names Alfa, Bar, Atlas at 0, 1, 2, A is set to 2 and then 0, and B to 1, giving
            // sections [A, B]. Each name must be at least one character long for substring(0, 1).
            // Letters are compared as written, so a and A form separate sections.
            for (int i = size - 1; i >= 0; i--) {
                ClubOffline club = clubsArrayList.get(i);
                /* get the first letter of the club name */
                String clubName = club.name;
                
                /* put in the hashmap; iterating backwards keeps the first position of each letter */
                alphaIndexer.put(clubName.substring(0, 1), i);
            }
         
            /* get the keys from the hashmap */
            Set<String> keys = alphaIndexer.keySet();
         
            /* convert the keyset to an iterator */
            Iterator<String> it = keys.iterator();
         
            ArrayList<String> keyList = new ArrayList<String>();
         
            /*
             * use the iterator to get values from the keys set to fill the
             * keyList
             */
            while (it.hasNext()) {
                String key = it.next();
                keyList.add(key);
            }
         
            /*
             * sort the keyList, because the hashmap keeps its keys in hash
             * order rather than alphabetical order
             */
            Collections.sort(keyList);
         
            /* convert the keyList to an array */
            sections = new String[keyList.size()];
            keyList.toArray(sections);
		}

		  @Override
		  public int getPositionForSection(int section) {
		    // section must be within 0 to sections.length - 1. In the example above, section 1
		    // gives B and so position 1.
		    String letter = sections[section];
		 
		    return alphaIndexer.get(letter);
		  }
	
		  @Override
		  public int getSectionForPosition(int position) {
		    return 0;
		  }
		 
		  @Override
		  public Object[] getSections() {
		    return sections;
		  }
		  
		  public View getView(int position, View convertView, ViewGroup parent) { 
			  // A new row is inflated on every call and convertView is not used, so nothing from
			  // an earlier club stays in it. A category that matches neither branch below leaves
			  // the image from the layout.
			  LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			  View rowView = inflater.inflate(R.layout.listview_row_promotion_list, null); 
			  final ClubOffline club = clubsArrayList.get(position);
			  if(club != null){
					TextView name = (TextView) rowView.findViewById(R.id.clubName);
					TextView text = (TextView) rowView.findViewById(R.id.clubText);
				  if(name != null){
					  SpannableString s = new SpannableString(club.name);
					  s.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, s.length(), 0);
					  s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
					  s.setSpan(new ForegroundColorSpan(0xff333333), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					  name.setText(s);
				  }
				  if(text != null) {
					  String promotion = club.promotion;
					  // The values "", "none" and "null" all count as no promotion and clear the
					  // text. Any other value is shown in color 0xff4d4d4d.
					  if(promotion.equals("") || promotion.equals("none") || promotion.equals("null")){
						  text.setText("");
					  } else {
						  
						  SpannableString s = new SpannableString(promotion);
						  s.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, s.length(), 0);
						  s.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						  text.setText(s);
					  }
				  }
				  Button clubButton = (Button) rowView.findViewById(R.id.clubButton);
				  if(clubButton != null) {
					  clubButton.setOnClickListener( new View.OnClickListener() {
						  
						  @Override
						  public void onClick(View v) {
							  // club is final, so the button's listener sends the ClubOffline for
							  // this row, not for the row drawn last.
							  listItemClickedListener.onClickButton(club);
						  }
					  });
				  }
				  ImageView promotionCategory = (ImageView) rowView.findViewById(R.id.promotionCategory);
				  if(promotionCategory != null) {
					  // The category is matched against the Beer and Drink string resources. Any
					  // other value sets no image here.
					  if(club.promotionCategory.equals(getString(R.string.Cat_Beer))){
						  promotionCategory.setImageResource(R.drawable.promocja_piwo);
					  } else if(club.promotionCategory.equals(getString(R.string.Cat_Drink))) {
						  promotionCategory.setImageResource(R.drawable.promocja_drink);
					  }
				  }
			  }
		        
			  return rowView;
			 }
	}
}
