/*
 * Drives screen navigation for fragment activities from one shared instance. showFragment swaps a
 * NavigationEntity's fragment into that entity's container under the entity's tag, so a later call
 * with the same tag finds and reuses it instead of building a new one. Back stack entries are
 * named with an option index as text, which getLastTransactionName parses back from the top entry.
 * The class also starts the login screen and, once logged in, hands the splash screen on to the
 * main screen.
 */
package com.garlano.ituner.navigation;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garlano.ituner.activities.RegisterActivity;
import com.garlano.ituner.activities.SplashActivity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.itunerlib.R;

public class NavigationManager {
	
	/**
	 * Option indexes become back stack entry names; OPTION_PREVIOUS asks showFragment to reuse the
	 * top entry's name and is also the "no index" result.
	 */
	public static final int OPTION_HOME = 0;
	public static final int OPTION_RADIOS = 1;
	public static final int OPTION_PODCASTS = 2;
	public static final int OPTION_TOPS = 3;
	public static final int OPTION_FAVORITES = 4;
	public static final int OPTION_PREFERENCES = 5;
	public static final int OPTION_BUNDLED_MUSICS = 6;
	public static final int OPTION_RADIOS_MENU = 7;
	public static final int OPTION_PREVIOUS = -1;
	
	/**
	 * Each value picks one animation set in showFragment; ANIMATE_NONE, like any unlisted value,
	 * matches no branch, so the transaction runs unanimated.
	 */
	public static final int ANIMATE_NONE = -1;
	public static final int ANIMATE_FROM_TOP = 0;
	public static final int ANIMATE_FROM_LEFT = 1;
	public static final int ANIMATE_FROM_RIGHT = 2;
	public static final int ANIMATE_FROM_BOTTOM = 3;

	private static final int REQUEST_CODE_LOGIN = 1;

	private static NavigationManager mInstance = null;
	
	public static NavigationManager getInstance(){
		// Created on the first call and kept in the static field for all later callers.
		if (mInstance == null) mInstance = new NavigationManager();
		
		return mInstance;
	}
	
	/**
	 * Opens the login screen for a result: on a login it returns to SplashActivity, which then goes
	 * on to the main screen.
	 */
	public void setupLogin(FragmentActivity activity) {
		// The result comes back to this activity's onActivityResult with request code 1.
		activity.startActivityForResult(new Intent(activity, RegisterActivity.class), REQUEST_CODE_LOGIN);
	}

	/**
	 * Ends the login flow on the splash screen, which goes on to the main screen at once.
	 * RegisterActivity ends by itself on the LOGGED_IN broadcast.
	 */
	public void finishLogin(FragmentActivity activity) {
		// Any other activity is left as it is.
		if (activity instanceof SplashActivity) {
			((SplashActivity) activity).openMainActivity(true);
		}
	}

	/**
	 * Pops Everything in the backstack
	 */
	public void clearBackstack(FragmentManager fm){
		// popBackStack only queues the pop, so the count stays fixed during the loop and one pop
		// is queued per entry.
		for(int i = 0; i < fm.getBackStackEntryCount(); i++) { 
		    fm.popBackStack(); 
		} 
	}
	
	public int getLastTransactionName(FragmentManager fm){
		
		int previousIndex = OPTION_PREVIOUS;
        try
        {
            // Get the BackStackEntry
            if(fm != null && fm.getBackStackEntryCount() > 0){
	            // Reads the newest entry; its name should be an index written by showFragment, so
	            // a top entry named "3" gives 3.
	            FragmentManager.BackStackEntry BackStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
	            // Get the name of BackStackEntry
	            previousIndex = Integer.parseInt(BackStackEntry.getName());
            }
        }
        catch(final Exception ex)
        {
           // A null or non-numeric name makes parseInt throw, and that case falls back to
           // OPTION_PREVIOUS, as an empty or null manager does.
           return OPTION_PREVIOUS;
        }
        
        return previousIndex;
	}
	
	/**
	 * Defaults: inherit the top entry's index, keep the back stack and slide in from the left.
	 */
	public Fragment showFragment(FragmentManager fm, NavigationEntity<?> entity){
		return showFragment(fm, entity, OPTION_PREVIOUS, true, ANIMATE_FROM_LEFT);
	}
	
	public Fragment showFragment(FragmentManager fm, NavigationEntity<?> entity, int index, boolean addToBackStack){
		return showFragment(fm, entity, index, addToBackStack, ANIMATE_FROM_LEFT);
	}
    /**
     * Shows the entity's fragment, reusing an existing one with the same tag
     */
    public Fragment showFragment(FragmentManager fm, NavigationEntity<?> entity, int index, boolean addToBackStack, int animateFrom) {
	    	
    	
    	// With no entity nothing is shown and null is returned.
    	if (entity == null) return null;
    	String entityTag = entity.getEntityTag();
    	// Find fragment with entityTag
    	Fragment fragment = fm.findFragmentByTag(entityTag);
    	
    	// Fragment doesn't exist yet
    	if (fragment == null){
	    	// If the entity supplies no fragment, nothing is committed and null is returned.
	    	fragment = entity.getFragment();
	    	if (fragment != null) {
				
	    		// Create new FragmentTransaction
	    		FragmentTransaction ft = fm.beginTransaction();
		    	
		    	
	    		// Add transaction animation
	    		if (animateFrom == ANIMATE_FROM_RIGHT) ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
	    		else if (animateFrom == ANIMATE_FROM_LEFT) ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
	    		else if (animateFrom == ANIMATE_FROM_TOP) ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bot, R.anim.slide_in_bot, R.anim.slide_out_top);
	    		else if (animateFrom == ANIMATE_FROM_BOTTOM) ft.setCustomAnimations(R.anim.slide_in_bot, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bot);
	    		
	    		// Add fragment to container resource
	    		ft.replace(entity.getContainerResourceId(), fragment, entityTag);
	    		
	    		// Add fragment to backstack, with index
	    		if (addToBackStack){
	    			// The new entry copies the current top entry's name: with top "2" it is named
	    			// "2", with an empty stack "-1". Without back stack use the whole stack is
	    			// popped instead.
	    			if (index == OPTION_PREVIOUS){
	    				int previousIndex = getLastTransactionName(fm);
	    				ft.addToBackStack(""+previousIndex);
	    			}else ft.addToBackStack(""+index);
	    		}else clearBackstack(fm);
	    		
	    		// Commit changes
	    		ft.commitAllowingStateLoss();
			}
	    	
	    	return fragment;
    	}else{
    		
    		// A fragment already carrying this tag is put back into its container after the stack
    		// is cleared, and it is never added to the back stack, so index and addToBackStack are
    		// ignored here.
    		clearBackstack(fm);
    		
    		FragmentTransaction ft = fm.beginTransaction();
    		
    		// Add transaction animation

    		if (animateFrom == ANIMATE_FROM_RIGHT) ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
    		else if (animateFrom == ANIMATE_FROM_LEFT) ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
    		else if (animateFrom == ANIMATE_FROM_TOP) ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bot, R.anim.slide_in_bot, R.anim.slide_out_top);
    		else if (animateFrom == ANIMATE_FROM_BOTTOM) ft.setCustomAnimations(R.anim.slide_in_bot, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bot);
	    	
    		// Allowing state loss lets this commit run even after the activity saved its state,
    		// though the change may then be lost on restore.
    		ft.replace(entity.getContainerResourceId(), fragment, entityTag).commitAllowingStateLoss();
    		
    		return fragment;
    	}

    }

}
