/*
 * Plays a logo animation as a splash screen and, when it ends, opens the next screen and closes
 * itself. The next screen depends on two flags in the application state: a failed version check
 * leads to the version-check screen, and otherwise an unregistered user goes to the login screen
 * and a registered one goes to the home screen.
 */
package com.renbevel.beershaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;

public class StartingLogoActivity extends SherlockActivity {

	BeerShakerApp appState;
	Animation startingLogoAnimation;
	ImageView startingLogoView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting_logo);
        
        appState = ((BeerShakerApp)this.getApplication());
        
        startingLogoView = (ImageView)findViewById(R.id.startingLogoView);
    
        startingLogoAnimation = AnimationUtils.loadAnimation(this, R.anim.starting_logo_animation);
        startingLogoAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {	
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {	
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				closeIntro();
			}
		});
        
        // Nothing else moves the flow forward; closeIntro runs only from onAnimationEnd.
        startingLogoView.startAnimation(startingLogoAnimation);
    }
    
    
    private void closeIntro(){
    	startingLogoView.setBackgroundColor(getResources().getColor(android.R.color.black));
    	
        startApp();
        
        // finish runs after startActivity, so the splash leaves the back stack and Back from the
        // next screen does not return here.
        finish();
    }
    
    private void startApp(){
    	if(appState.isAppVersionOK){
    		if(!appState.registered){
	    		Intent intent = new Intent(this, LoginFacebookActivity.class);
	            startActivity(intent);
    		}else{
    			Intent intent = new Intent(this, UserHomeActivity.class);
                startActivity(intent);
    		}
    	}else{
    		Intent intent = new Intent(this, CheckAppVersionActivity.class);
            startActivity(intent);
    	}
    }
}
