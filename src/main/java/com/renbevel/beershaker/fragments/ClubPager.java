/*
 * Pages through the clubs, either all of them or only the favorites depending on mode, one
 * ClubViewFragment per club, starting at the page given in the arguments. The mode sits in a
 * static field because the static adapter's getItem reads it when it creates each page. Selecting
 * a page forwards its index to the static listener. Tearing down the view clears
 * BrowseClubsActivity.isClubShowing and rebuilds the options menu.
 */
package com.renbevel.beershaker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.activities.BrowseClubsActivity;

public class ClubPager extends SherlockFragment {

	public static boolean startDownloadAvailable = true;
	/**
	 * Static and shared: the pager whose view was created last decides the mode of every adapter's
	 * new pages.
	 */
	static int mode = 0;
	static PageChangeListener pageChangeListener = null;  
	BeerShakerApp appState;
	
	public interface PageChangeListener {
        void onPageChange(int position);
    }
	public void setPageChangeListener(PageChangeListener listener) {
		pageChangeListener = listener;
	}
	
	
    public static ClubPager openAt(int page, int mode) {
    	ClubPager f = new ClubPager();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Calls super.onCreate from onCreateView.
		super.onCreate(savedInstanceState);	
		int page = 0;
		if (getArguments() != null) {
			page = getArguments().getInt("page");
        }
		if (getArguments() != null)
			mode = getArguments().getInt("mode");		
		else
			mode = 0;
		appState = ((BeerShakerApp)getActivity().getApplication());		
		
		View view = inflater.inflate(R.layout.fragment_club_pager, container, false);
		
		AlphabeticAdapter adapter;
		if(mode == 1)
			adapter = new AlphabeticAdapter(getChildFragmentManager(), appState.favoriteClubList.length);
		else
			adapter = new AlphabeticAdapter(getChildFragmentManager(), appState.clubList.length);
						
		// The shared flag is set back to true each time a pager's view is created.
		startDownloadAvailable = true;
		ViewPager pager = (ViewPager) view.findViewById(R.id.clubPager);
		setPageReceiver(pager);
		pager.setAdapter(adapter);					
		// Keeps up to three pages on each side of the current one alive rather than destroying
		// them.
		pager.setOffscreenPageLimit(3);
		// Set after the adapter, so the page count is known when the starting index is applied.
		pager.setCurrentItem(page);
		
		return view;
	}
	
	
	private void setPageReceiver(ViewPager pagerView){
		pagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}			
			@Override
			public void onPageSelected(int clubIndex) {
				pageChangeListener.onPageChange(clubIndex);
			}
	    });
	}
		
	
	@Override
	public void onDestroyView() {
		BrowseClubsActivity.isClubShowing = false;
		getSherlockActivity().invalidateOptionsMenu();
		super.onDestroyView();
	}

	
	public static class AlphabeticAdapter extends FragmentStatePagerAdapter {        
		int clubsNumber;
		
        /**
         * The page count is fixed when the adapter is built; it does not follow later changes to
         * the club arrays.
         */
        public AlphabeticAdapter(FragmentManager fm, int clubsNumber) {
            super(fm);
            this.clubsNumber = clubsNumber;
        }
        
        @Override
        public int getCount() {            
            return this.clubsNumber;
        }

        @Override
        public Fragment getItem(int position) {            
            // Reads the static mode at the time the page is created, not the mode the adapter was
            // built with.
            return ClubViewFragment.newInstance(position, mode);
        }        
    }
}
