/*
 * Static helpers: one turns a date into a short English label relative to the current day, one
 * reports whether the active network or the Wi‑Fi network is connected, and one reports whether a
 * package is installed. They share no state, and each call reads the clock, the connectivity
 * service or the package manager afresh.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
	/**
	 * Only the year and day of year are compared, so the time of day never matters. For example,
	 * today being day 100 against day 95 gives a gap of 5, which yields "Last " plus the given
	 * date's weekday, while day 110 gives 10 and falls through to the formatted date.
	 */
	public static String formatRelativeDate(Date groupDate) {
		Calendar groupCalendar = Calendar.getInstance();
		groupCalendar.setTime(groupDate);
		SimpleDateFormat groupFormat = null;
		String groupDateText = null;
		
	    Calendar todayCalendar = Calendar.getInstance();
	    
	    int groupYear = groupCalendar.get(Calendar.YEAR);
	    int todayYear = todayCalendar.get(Calendar.YEAR);
	    int groupDay = groupCalendar.get(Calendar.DAY_OF_YEAR);
	    int todayDay = todayCalendar.get(Calendar.DAY_OF_YEAR);
	    
	    if (groupYear == todayYear) {
	    	if (todayDay == groupDay) {
		        groupDateText = "Today";
		    }
		    else if (todayDay - groupDay == 1) {
		        groupDateText = "Yesterday";
		    } 
		    else if (groupDay - todayDay == 1) {
		    	groupDateText = "Tomorrow";
		    }
		    else if (Math.abs(todayDay - groupDay) <= 7) {
		    	if (todayDay - groupDay > 0) {
		    		groupDateText = "Last "+groupCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		    	}
		    	else {
		    		groupDateText = "Next "+groupCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		    	}
		    }
		    else {
		        // No locale is passed, so this pattern formats in the device's default locale,
		        // while the weekday labels above are always English.
		        groupFormat = new SimpleDateFormat("EEE, MMM dd");
		        groupDateText = groupFormat.format(groupCalendar.getTime());
		    }
	    }
	    else if (groupYear < todayYear) {
	    	// Across a year boundary 365 is added per year, e.g. Jan 2 this year (day 2) against
	    	// Dec 30 last year (day 364) gives 3, so "Last" plus the weekday. Leap years are off by
	    	// one.
	    	if (todayDay - groupDay + 365 * (todayYear - groupYear) == 1) {
		        groupDateText = "Yesterday";
		    }
		    else if (todayDay - groupDay + 365 * (todayYear - groupYear) <= 7) {
		    	groupDateText = "Last "+groupCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		    }
		    else {
		        groupFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
		        groupDateText = groupFormat.format(groupCalendar.getTime());
		    }
	    }
	    else {
	    	if (groupDay - todayDay + 365 * (groupYear - todayYear) == 1) {
		    	groupDateText = "Tomorrow";
		    }
		    else if (groupDay - todayDay + 365 * (groupYear - todayYear) <= 7) {
		    	groupDateText = "Next "+groupCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
		    }
		    else {
				groupFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
				groupDateText = groupFormat.format(groupCalendar.getTime());
		    }
	    }
	
	    return groupDateText;
	}
	
	/**
	 * The active network is checked first, with the Wi‑Fi network as a fallback. Any exception,
	 * for example from a null service, is logged and reported as no connection.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    try {
	        ConnectivityManager conMng;
	        conMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeInfo = conMng.getActiveNetworkInfo();
	        
	        if (activeInfo != null && activeInfo.getState() == NetworkInfo.State.CONNECTED) {
	        	return true;
	        }
	        else {
	        	NetworkInfo wifiInfo = conMng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	       	 
	        	if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
	        		return true;
	        	} 
	        	else {
	        		return false;
	        	}
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, and that exception is
	 * the only signal of absence; other exceptions propagate.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
		boolean installed = true;
		PackageManager pm = context.getPackageManager();
		
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	    	installed = false;
	    }
	    
	    return installed;
	}
}
