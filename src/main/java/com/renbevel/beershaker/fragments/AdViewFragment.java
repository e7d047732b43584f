/*
 * Shows a rotating club ad: it picks a club at random, weighted by each club's probability, and
 * loads that club's "ad<id>.png" from the app's private files, downsampled to about the screen
 * width. It then plays an animation on the image. Each time the animation ends and the app state
 * is registered, it picks and shows another club and starts the animation again. A tap reports the
 * index of the club currently shown, which adId tracks, to the listener.
 */
package com.renbevel.beershaker.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ScalableImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AdViewFragment extends SherlockFragment {
	BeerShakerApp appState;
	private Animation anim;
	private ScalableImageView ad;
	private int adId;
	/**
	 * Screen width in pixels, used by decodeFile as the limit for both the height and the width of
	 * a decoded ad.
	 */
	int IMAGE_MAX_SIZE;
	
	/**
	 * Set per instance; a click before any listener is set throws a NullPointerException.
	 */
	AdClickedListener adClickedListener = null;   
	public interface AdClickedListener {
        void onClick(int clubIndex);
    }
	public void setAdClickedListener(AdClickedListener listener) {
		adClickedListener = listener;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		appState = ((BeerShakerApp)getActivity().getApplication());		
		View view = inflater.inflate(R.layout.fragment_adview, null, false);
		
		Point size = new Point();				
		WindowManager w = getActivity().getWindowManager();
		// Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices fall back to
		// Display.getWidth.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){ 
		    w.getDefaultDisplay().getSize(size);
		    IMAGE_MAX_SIZE  = size.x;    		    	
		} else {
		    Display d = w.getDefaultDisplay(); 
		    IMAGE_MAX_SIZE = d.getWidth();
		}
		
		ad = (ScalableImageView) view.findViewById(R.id.fragment_adview_imageButton);
		final Club club = getRandomClub();
		adId = club.id;
		ad.setImageBitmap(decodeFile(getActivity().getFileStreamPath("ad" + club.id + ".png")));
			
		ad.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// adId changes with every rotation, so this always resolves the club whose ad is
				// visible at the time of the tap.
				adClickedListener.onClick(appState.getClubIndexById(adId));				
			}
		});
		
		anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_ad_animation);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(appState.registered){
					Club club = getRandomClub();
					adId = club.id;
										
					// Updates adId before swapping the image, so a tap always matches the picture
					// on screen.
					ad.setImageBitmap(decodeFile(getActivity().getFileStreamPath("ad" + club.id + ".png")));
					Animation animatn = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_ad_animation);
					// Reusing this listener keeps the chain going; rotation stops at the first end
					// where registered is false.
					animatn.setAnimationListener(this);
					ad.startAnimation(animatn);
				}				
			}
		});
		ad.startAnimation(anim);
		return view;
	}
	
	private Bitmap decodeFile(File f){
	    Bitmap b = null;	    
	    try {
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only the image size, without allocating pixels; it returns no
	        // bitmap but fills outWidth and outHeight.
	        o.inJustDecodeBounds = true;
	        o.inDither = false;
	        o.inPurgeable = true;
	        o.inInputShareable = true;
	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();	        
	        int scale = 1;
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            // Picks the power of two nearest, in log scale, to the shrink ratio; e.g. a 1920
	            // px side with a 480 px limit gives 480/1920 = 0.25, log(0.25)/log(0.5) = 2, so
	            // scale = 4 and the result is 480 px.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        o2.inDither = false;
	        o2.inPurgeable = true;
	        o2.inInputShareable = true;
	        // The first stream was used up by the bounds pass, so the file is opened again for the
	        // real decode.
	        FileInputStream fis2 = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis2, null, o2);
	        fis2.close();
	    } catch (IOException e) {
	    }	    
	    // Returns null if either open or read throws an IOException.
	    return b;
	}
	
	private Club getRandomClub(){
		// Walks the running total of the probabilities until it reaches p in [0,1); with 0.2, 0.5,
		// 0.3 and p = 0.6 the totals are 0.2 and then 0.7, so the second club is chosen.
		double p = Math.random();
		double cumulativeProbability = 0.0;
		for (Club e : appState.clubList) {
			cumulativeProbability += e.probability;
			if (p <= cumulativeProbability) {
				return e;
			}
		}
		// Reached when p exceeds the sum of all probabilities, for example when they total less
		// than 1.
		return appState.clubList[0];
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

}
