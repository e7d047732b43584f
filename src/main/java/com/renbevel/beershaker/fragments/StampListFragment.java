/*
 * Lists the user's stamp cards from StampDatabaseHandler and shows each club's progress toward its
 * prize. A row can start the prize redemption once the counter reaches the club's limit.
 * StampIndexerAdapter builds one fast-scroll section for each first letter of a club name. On
 * confirming a redemption, the stored counter is reduced by the limit, the registered
 * RealizeClickedListener is notified, and RealizePrizeActivity is launched with the prize details.
 */
package com.renbevel.beershaker.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.activities.RealizePrizeActivity;
import com.renbevel.beershaker.utils.CommonUtilities;
import com.renbevel.beershaker.utils.Stamp;
import com.renbevel.beershaker.utils.StampDatabaseHandler;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StampListFragment extends SherlockFragment {
	
	ArrayList<Stamp> stampsArrayList;
	ListView stampsListView;
	
	BeerShakerApp appState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		appState = ((BeerShakerApp) getActivity().getApplication());
		
		// Inflated with no parent, so the root's layout parameters come only from the layout file.
		View view = inflater.inflate(R.layout.fragment_stamplist, null, false);
		
		StampDatabaseHandler db = new StampDatabaseHandler(getActivity());
		stampsArrayList = db.getAllStamps();
		
		stampsListView = (ListView)view.findViewById(R.id.stampListView);
		
		// Fast scroll uses the adapter's SectionIndexer, so the letter sections built in
		// StampIndexerAdapter appear on the scroll thumb.
		stampsListView.setFastScrollEnabled(true);
		StampIndexerAdapter adapter = new StampIndexerAdapter(getActivity(), android.R.layout.simple_list_item_1, stampsArrayList);
		stampsListView.setAdapter(adapter);
		
		return view;
	}
	
	private void showConfirmAlert(final Stamp stamp) 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setMessage(R.string.activity_stampsConfirmRealize);
		alert.setTitle(R.string.attention);
		alert.setIcon(android.R.drawable.ic_dialog_alert);

		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				StampDatabaseHandler db = new StampDatabaseHandler(getActivity());
				// Subtracts one full card rather than resetting to zero. For example, a counter of
				// 12 with a limit of 10 leaves 2 stamps toward the next prize.
				db.updateUserCount(stamp, stamp.userCounter - stamp.clubLimit);
				
				// The listener is called without a null check, so the host must register it before
				// any redemption can be confirmed.
				realizeClickedListener.onClick();
				
				Intent intent = new Intent(getActivity().getApplicationContext(), RealizePrizeActivity.class);
				
				// Every extra key is prefixed with the package name, and RealizePrizeActivity has
				// to read them with the same prefix; mode "stamp" and an empty prize date mark
				// this as a stamp redemption.
				String s = getActivity().getPackageName();
				intent.putExtra(s + ".clubName", stamp.clubName);
				intent.putExtra(s + ".prizeName", stamp.prizeName);
				intent.putExtra(s + ".prizeDate", "");
				intent.putExtra(s + ".prizePassword", stamp.prizePassword);
				intent.putExtra(s + ".prizeCategory", stamp.prizeCategory);
				intent.putExtra(s + ".mode", "stamp");
				
				startActivity(intent);
			}
		});
		
		alert.setNegativeButton(R.string.no, null);
		alert.show();
	}
	
	/**
	 * Serves the stamp rows and maps first letters of club names to list positions for fast
	 * scrolling.
	 */
	public class StampIndexerAdapter extends ArrayAdapter<Stamp> implements SectionIndexer {
        private ArrayList<Stamp> stampsArrayList;

        @SuppressLint("UseValueOf")
		public StampIndexerAdapter(Context context, int textViewResourceId, List<Stamp> objects) {
			super(context, textViewResourceId, objects);
			this.stampsArrayList = (ArrayList<Stamp>) objects;
			alphaIndexer = new HashMap<String, Integer>();
	        int size = stampsArrayList.size();

	        // Iterate backwards so each letter ends up mapped to its first position
	        for (int i = size - 1; i >= 0; i--) {
	        	Stamp element = stampsArrayList.get(i);
	            // Keys are the first character of the club name, with case kept. For example,
	            // clubs Alpha, Bravo, Anchor at positions 0, 1, 2 give A→0 and B→1.
	            alphaIndexer.put(element.clubName.substring(0, 1), i);
	        }
	        
	        Set<String> mapKeys = alphaIndexer.keySet();
	        Iterator<String> itr = mapKeys.iterator();
	        ArrayList<String> array = new ArrayList<String>();
	        
	        while (itr.hasNext()) {
		         String key = itr.next();
		         array.add(key);
		        }
	        // The sorted letters become the section array in the order the fast-scroll thumb shows
	        // them; with the example above, sections are ["A", "B"].
	        Collections.sort(array);
	        
	        sections = new String[array.size()];
	        
	        array.toArray(sections);
		}	      

		HashMap<String, Integer> alphaIndexer;
	    String[] sections;

	    /**
	     * Translates a section index into a list position through the letter map; with the
	     * example, section 1 ("B") returns position 1.
	     */
	    public int getPositionForSection(int section) {
	        String letter = sections[section];
	        return alphaIndexer.get(letter);
	    }

	    public int getSectionForPosition(int position) {
	        return 0;
	    }

	    public Object[] getSections() {
	        return sections;
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated for every position, so the realize button keeps its layout
			// defaults unless the stamp qualifies below.
			View view = inflater.inflate(R.layout.listview_row_stamp_list, null);

			final Stamp stamp = stampsArrayList.get(position);
			if (stamp != null)
			{
				TextView clubName = (TextView)view.findViewById(R.id.clubName);
				TextView prizeText = (TextView)view.findViewById(R.id.prizeName);
				TextView stampsStatus = (TextView)view.findViewById(R.id.stampsInfo);
				
				if (clubName != null)
				{
					String headline = stamp.clubName;
					SpannableString s = new SpannableString(headline);
					s.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, s.length(), 0);
					s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
					// The three labels share the same custom typeface span and differ only in
					// color, and in bold for the club name.
					s.setSpan(new ForegroundColorSpan(0xFF333333), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					clubName.setText(s);
				}
				
				if (prizeText != null)
				{
					String stampsStatusText = stamp.prizeName;
					SpannableString s = new SpannableString(stampsStatusText);
					s.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, s.length(), 0);
					s.setSpan(new ForegroundColorSpan(0xFF4D4D4D), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					prizeText.setText(s);
				}
				
				if (stampsStatus != null)
				{
					// Shows progress as counter over limit, for example "7/10".
					String stampsStatusText = Integer.toString(stamp.userCounter) + "/" + Integer.toString(stamp.clubLimit);
					SpannableString s = new SpannableString(stampsStatusText);
					s.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, s.length(), 0);
					s.setSpan(new ForegroundColorSpan(0xFF4D4D4D), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					stampsStatus.setText(s);
				}
				
				Button realize = (Button)view.findViewById(R.id.realizePrizeButton);
				// Only a full card gets the active background, is enabled and gets a click handler
				// that asks for confirmation before redeeming.
				if(stamp.userCounter >= stamp.clubLimit) {
					realize.setBackgroundResource(R.drawable.realize_stamp_button);
					realize.setEnabled(true);
					realize.setOnClickListener(new View.OnClickListener() { 
						@Override public void onClick(View v) {  
							showConfirmAlert(stamp);
						} 
					});
				}
				
				ImageView stampProgress = (ImageView)view.findViewById(R.id.stampsProgress);
				// With a clubLimit of 0 this gives Infinity, or NaN when the counter is also 0.
				// Both show full progress, since Double.compare ranks NaN above every number.
				double progressDiv = (double) stamp.userCounter / (double) stamp.clubLimit;
				if(CommonUtilities.loggable)
					Log.d("", Double.toString(progressDiv));
	            // Each branch checks for a ratio at or above its threshold, so the first match
	            // picks the image. A ratio of 7/10 = 0.7 fails 1.0 and 0.8, then matches 0.6 and
	            // shows stamp_progress3. Below 0.2 no image is set here.
	            if ((Double.compare(1.0, progressDiv) == -1) || (Double.compare(1.0, progressDiv) == 0)) {
	                stampProgress.setImageResource(R.drawable.stamp_progress5);
	            } else if ((Double.compare(0.8, progressDiv) == -1) || (Double.compare(0.8, progressDiv) == 0)) {
	                stampProgress.setImageResource(R.drawable.stamp_progress4);
	            } else if ((Double.compare(0.6, progressDiv) == -1) || (Double.compare(0.6, progressDiv) == 0)) {
	                stampProgress.setImageResource(R.drawable.stamp_progress3);
	            } else if ((Double.compare(0.4, progressDiv) == -1) || (Double.compare(0.4, progressDiv) == 0)) {
	                stampProgress.setImageResource(R.drawable.stamp_progress2);
	            } else if ((Double.compare(0.2, progressDiv) == -1) || (Double.compare(0.2, progressDiv) == 0)) {
	                stampProgress.setImageResource(R.drawable.stamp_progress1);
	            }
			}
			
			return view;
		}
	}
	
	/**
	 * Notified after a redemption has been written to the database, before RealizePrizeActivity
	 * starts.
	 */
	RealizeClickedListener realizeClickedListener = null;
	public void setRealizeClickedListener(RealizeClickedListener listener) {this.realizeClickedListener = listener;}
	public interface RealizeClickedListener {
	    public void onClick();
	}
}
