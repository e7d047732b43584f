/*
 * Shows a list of people, each with a name and profile photo, and reports the tapped person's
 * name, login and Facebook id to a listener. newInstance flattens the persons into three parallel
 * string lists in the arguments bundle. onCreateView rebuilds the persons from those lists by
 * index and hands them to WhoElseAdapter, which fills each row and starts a photo load. The click
 * listener sits in a static field, so setting it on any instance applies to every instance.
 */
package com.renbevel.beershaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.BeerShakerPerson;
import com.renbevel.beershaker.utils.FacebookImageLoader;

import java.util.ArrayList;

public class WhoElseWonListFragment extends SherlockFragment {
	FacebookImageLoader mImageLoader;

	View layout;
	WhoElseAdapter adapter;
	/**
	 * Static, so it is shared by all instances. Item clicks call it directly, so it must be set
	 * before any row is tapped.
	 */
	static ListItemClickedListener listItemClickedListener = null;
	BeerShakerApp appState;
	
	public interface ListItemClickedListener {
		void onClick(String name, String login, String fbId);
	}
	
	public void setListItemClickedListener(ListItemClickedListener l) {
		listItemClickedListener = l;
	}
	
	// Persons are passed as three parallel string lists in the arguments bundle
	public static WhoElseWonListFragment newInstance(ArrayList<BeerShakerPerson> personList) {
	        WhoElseWonListFragment f = new WhoElseWonListFragment();
	        Bundle args = new Bundle();
	        ArrayList<String> loginList = new ArrayList<String>();
	        ArrayList<String> nameList = new ArrayList<String>();
	        ArrayList<String> fbIdList = new ArrayList<String>();
	        // Keeps the three lists aligned by index. For example, two persons give three lists of
	        // size two, where index 0 holds the first person's login, name and fbId.
	        for (int i = 0; i < personList.size(); i++) {
	        	loginList.add(personList.get(i).login);
	        	nameList.add(personList.get(i).name);
	        	fbIdList.add(personList.get(i).fbId);	        	
	        }
	        
	        args.putStringArrayList("LoginList", loginList);
	        args.putStringArrayList("NameList", nameList);
	        args.putStringArrayList("FbIdList", fbIdList);
	        f.setArguments(args);
	        return f;
	    }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		ArrayList<BeerShakerPerson> personList = new ArrayList<BeerShakerPerson>();
		BeerShakerPerson person;
		
		ArrayList<String> loginList = null;
		ArrayList<String> nameList = null;
		ArrayList<String> fbIdList = null;
		
		if (getArguments() != null) {
			loginList = getArguments().getStringArrayList("LoginList");
		}
		if (getArguments() != null) {
			nameList = getArguments().getStringArrayList("NameList");
		}
		if (getArguments() != null) {
			fbIdList = getArguments().getStringArrayList("FbIdList");
		}		
		
        // The loop length comes from loginList, and the other two lists are read at the same
        // index. This relies on the equal lengths newInstance produces, and on the arguments
        // having been set at all.
        for (int i = 0; i < loginList.size(); i++) {
			// Rebuilds each person from the same index of the three lists, passing login, name and
			// fbId in that order.
			person = new BeerShakerPerson(loginList.get(i),nameList.get(i),fbIdList.get(i));
			personList.add(person);
		}		

		appState = ((BeerShakerApp)getActivity().getApplication());			
		mImageLoader = new FacebookImageLoader(getActivity());		
		
		layout = inflater.inflate(R.layout.fragment_who_else_list, null, false);

		ListView mListView = (ListView) layout	.findViewById(R.id.whoElseListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item at a position is the BeerShakerPerson held by the adapter, so no lookup
				// back into the bundle is needed.
				BeerShakerPerson item = (BeerShakerPerson)parent.getItemAtPosition(position);
				listItemClickedListener.onClick(item.name, item.login, item.fbId);
				
			}

		});

		adapter = new WhoElseAdapter(getActivity(),
				android.R.layout.simple_list_item_1, personList);

		mListView.setAdapter(adapter);

		return layout;
	}
	

	public class WhoElseAdapter extends ArrayAdapter<BeerShakerPerson> {
		private ArrayList<BeerShakerPerson> persons;

		public WhoElseAdapter(Context context, int textViewResourceId,
				ArrayList<BeerShakerPerson> items) {
			super(context, textViewResourceId, items);
			this.persons = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is, and a row is inflated only when none is offered. The
			// name and photo are then reset below for the current person.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listview_row_who_else, null);
			}
			BeerShakerPerson p = persons.get(position);
			if (p != null) {
		        TextView name = (TextView) v.findViewById(R.id.whoElseName);
		        ImageView photo = (ImageView) v.findViewById(R.id.whoElseProfilePhoto);
		        if (name != null)
		        	name.setText(p.name);
		        if (photo != null) {
		        	// The placeholder is set first so a recycled row never keeps the previous
		        	// person's photo while a new load runs. An empty fbId skips the load and
		        	// leaves the placeholder in place.
		        	photo.setImageResource(R.drawable.ic_basic_profile_icon);
		        	if (!p.fbId.equals("")) {
		        		mImageLoader.load(p.fbId, photo);
		        	}
		        }
			}
			return v;
		}
	}
}
