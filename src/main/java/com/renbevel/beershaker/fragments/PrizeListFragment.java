/*
 * Shows a list of prizes, each with buttons to view its club, confirm it or reject it. newInstance
 * flattens the given Prize objects into four parallel lists stored in the fragment's arguments
 * Bundle. onCreateView reads them back, rebuilds Prize objects with the status "Not confirmed" and
 * hands them to a PrizeListAdapter. Confirm and reject clicks pass the prize id to the static
 * listener set by the host, while the club button starts SingleClubViewActivity directly. A
 * NetworkConnectionTester is also created, with a listener for its dialog buttons.
 */
package com.renbevel.beershaker.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.Prize;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;

public class PrizeListFragment extends SherlockFragment{
	BeerShakerApp appState;
	PrizeListAdapter adapter;
	View layout;
	NetworkConnectionTester networkConnectionTester;

	public void setListItemClickedListener(ListItemClickedListener listener){
		PrizeListFragment.listItemClickedListener = listener;
	}
	/**
	 * Static and shared by all instances. It must be set before a confirm or reject button is
	 * pressed, since the click handlers call it directly.
	 */
	static ListItemClickedListener listItemClickedListener = null;
	public interface ListItemClickedListener{
		void onConfirmPrizeClick(int prizeId);
		void onRejectPrizeClick(int prizeId);
	}
    public static PrizeListFragment newInstance(ArrayList<Prize> prizeList) {
    	PrizeListFragment f = new PrizeListFragment();
        // Supply the prizes as arguments.
        Bundle args = new Bundle();
        // Element i of each list comes from prizeList.get(i), so the four lists stay the same
        // length and in the same order.
        ArrayList<Integer> clubIdList = new ArrayList<Integer>();
        ArrayList<String> categoryList = new ArrayList<String>();
        ArrayList<String> prizeStringList = new ArrayList<String>();
        ArrayList<Integer> prizeIdList = new ArrayList<Integer>();
        
        for(int i=0; i<prizeList.size(); i++){
        	clubIdList.add(prizeList.get(i).clubId);
        	prizeStringList.add(prizeList.get(i).prizeString);
        	categoryList.add(prizeList.get(i).category);
        	prizeIdList.add(prizeList.get(i).prizeId);
        }
        
        args.putIntegerArrayList("ClubIdList", clubIdList);
        args.putStringArrayList("CategoryList", categoryList);
        args.putStringArrayList("PrizeStringList", prizeStringList);
        args.putIntegerArrayList("PrizeIdList", prizeIdList);
        
        f.setArguments(args);

        return f;
    }
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {    
	    super.onCreate(savedInstanceState);
	    
	    ArrayList<Prize> prizeList = new ArrayList<Prize>();
	    ArrayList<Integer> clubIdList = new ArrayList<Integer>();
        ArrayList<String> categoryList = new ArrayList<String>();
        ArrayList<String> prizeStringList = new ArrayList<String>();
        ArrayList<Integer> prizeIdList = new ArrayList<Integer>();
	    // The arguments are expected to come from newInstance. The loop below reads all four lists
	    // by the same index, taking its length from the club id list.
	    if (getArguments() != null)
	    	clubIdList = getArguments().getIntegerArrayList("ClubIdList");
	    else
	    	clubIdList = null;
	    if (getArguments() != null)
	    	categoryList = getArguments().getStringArrayList("CategoryList");
	    else
	    	categoryList = null;
	    if (getArguments() != null)
	    	prizeStringList = getArguments().getStringArrayList("PrizeStringList");
	    else
	    	prizeStringList = null;
	    if (getArguments() != null)
	    	prizeIdList = getArguments().getIntegerArrayList("PrizeIdList");
	    else
	    	prizeIdList = null;
	    	
        
        for(int i=0; i<clubIdList.size(); i++){
        	// The constructor takes category, club id, prize text, status and prize id in that
        	// order. This differs from the order in which the lists were stored.
        	Prize prize = new Prize(
        		categoryList.get(i),
        		clubIdList.get(i), 
        		prizeStringList.get(i), 
        		"Not confirmed",
        		prizeIdList.get(i));
        	prizeList.add(prize);
        }
	    appState = ((BeerShakerApp) getActivity().getApplication());
	    networkConnectionTester = new NetworkConnectionTester();
	    setNetworkConnListener();
	    layout = inflater.inflate(R.layout.fragment_prize_list, null, false);
	    ListView prizeListView = (ListView) layout.findViewById(R.id.prizeListView);
	    adapter = new PrizeListAdapter(getActivity(),android.R.layout.simple_list_item_1,prizeList);
	    prizeListView.setAdapter(adapter);
	    return layout;
	}

	/**
	 * Only two callbacks act. The settings button opens the system settings screen through the
	 * activity with request code 1, and the cancel button dismisses the tester's alert dialog.
	 */
	private void setNetworkConnListener() {
		networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {
			
			@Override
			public void onConnSettingsClicked() {
				getActivity().startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 1);
				
			}
			
			@Override
			public void onConnRepeatClicked() {
				
			}
			
			@Override
			public void onConnEnabled() {
				
			}
			
			@Override
			public void onConnDialog() {
				
			}
			
			@Override
			public void onConnCancelClicked() {
				networkConnectionTester.alert.dismiss();
				
			}
		});
		
	}
	
	/**
	 * Binds Prize rows, reusing convertView when one is offered. Texts and click listeners are set
	 * again for the current prize on each call, so a recycled row points at the prize for its new
	 * position.
	 */
	public class PrizeListAdapter extends ArrayAdapter<Prize>{
		private ArrayList<Prize> prizes;
		
		public PrizeListAdapter(Context context, int textViewResourceId, ArrayList<Prize> items) {
			super(context, textViewResourceId, items);
			prizes = items;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if(view == null){
		        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        view = vi.inflate(R.layout.listview_row_prize, null);
			}
			
			final Prize prize = prizes.get(position);
			
			if(prize != null){
				TextView prizeInfoTV = (TextView) view.findViewById(R.id.Prize_PrizeInfo_TextView);
				TextView clubInfoTV = (TextView) view.findViewById(R.id.Prize_PrizeInfo_ClubTextView);
				Button clubButton = (Button) view.findViewById(R.id.Prize_ClubButton);
				Button confirmButton = (Button) view.findViewById(R.id.Prize_ConfirmPrize);
				Button rejectButton = (Button) view.findViewById(R.id.Prize_RejectPrize);
				
				if(prizeInfoTV != null){
					// "Nagroda:" fills indices 0–7, so the first color span covers that label.
					// Index 8 is the space, which neither color span touches, and the prize text
					// starts at 9. The typeface span covers the whole string.
					SpannableString s = new SpannableString("Nagroda: "+prize.prizeString);
					s.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					s.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					s.setSpan(new ForegroundColorSpan(0xff333333), 9, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					prizeInfoTV.setText(s);
				}
				
				if(clubInfoTV != null){
					// The club name is found by turning the prize's club id into an index into the
					// application's club list. The 0–5 and 6-to-end spans split label and name the
					// same way as above, with the space at index 5.
					SpannableString s = new SpannableString("Klub: "+appState.clubList[appState.getClubIndexById(prize.clubId)].name);
					s.setSpan(new TypefaceSpan(getActivity(), "segoeui"), 0, s.length(), 0);
					s.setSpan(new ForegroundColorSpan(0xff4d4d4d), 0, 5, 0);
					s.setSpan(new ForegroundColorSpan(0xff333333), 6, s.length(), 0);
					clubInfoTV.setText(s);
				}

				if(clubButton != null){
					clubButton.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
								Intent intent = new Intent(getActivity().getApplicationContext(),SingleClubViewActivity.class);
								String pkgName = getActivity().getPackageName();
								// Extras are keyed with the package name as a prefix. The club
								// index is looked up again from the club id, and fromPrize is sent
								// as false.
								intent.putExtra(pkgName + ".clubIndex", appState.getClubIndexById(prize.clubId));
								intent.putExtra(pkgName + ".fromPrize", false);
								startActivity(intent);
						}
					});
				}
				
				if(confirmButton != null){
					confirmButton.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
								// prize is final, so each row's listener keeps the Prize bound at
								// this position.
								listItemClickedListener.onConfirmPrizeClick(prize.prizeId);
						}
					});
				}
				
				if(rejectButton != null){
					rejectButton.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
								listItemClickedListener.onRejectPrizeClick(prize.prizeId);
						}
					});
				}
			}
			return view;
		}
	}
}
