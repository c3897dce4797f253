package com.zenlerel.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class to encapsulate the access to the audio
 * player's preference repository.
 * 
 */
public class PreferenceStore {
	private SharedPreferences pref;
	
	/**
	 * Class constructor.
	 * 
	 * @param context Android context requesting the 
	 * preferences access
	 */
	public PreferenceStore(Context context) {
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Method to set the timestamp value for when the application
	 * badge was cleared.
	 * 
	 * @param badgeTime The timestamp for when the badge was
	 * last cleared
	 */
	public void setBadgeTime(long badgeTime) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("badge_time", badgeTime);
	    // commit writes synchronously and blocks the calling thread until the value is saved.
	    editor.commit();
	}
	
	/**
	 * Method to set the value that indicates if autoplay
	 * is enabled or disabled.
	 * 
	 * @param isEnabled The autoplay settings value to save
	 */
	public void setAutoplayEnabled(boolean isEnabled) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("autoplay_enabled", isEnabled);
	    editor.commit();
	}
	
	/**
	 * Method to get the value that indicates if autoplay
	 * is enabled or disabled.
	 * 
	 * @return <code>true</code> if autoplay is enabled; 
	 * otherwise <code>false</code>
	 */
	public boolean isAutoplayEnabled() {
		// Autoplay counts as enabled until the user turns it off.
		return pref.getBoolean("autoplay_enabled", true);
	}
	
	/**
	 * Gets the timestamp value for when the application
	 * badge was cleared.
	 * 
	 * @return The last time that the badge was cleared
	 */
	public long getBadgeTime() {
		// 0 means the badge has never been cleared.
		return pref.getLong("badge_time", 0);
	}
}
