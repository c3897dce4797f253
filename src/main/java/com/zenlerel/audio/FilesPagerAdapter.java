/*
 * Supplies a two-page pager where page 0 holds an OpusFilesFragment and page 1 a FilesFragment,
 * both scoped to the same folder, with tab titles read from string resources.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenlerel.opus.R;

public class FilesPagerAdapter extends FragmentPagerAdapter {
	private final Context context;
	private String folder;
	
	public FilesPagerAdapter(FragmentManager fm, Context context, String folder) {
		super(fm);
		this.context = context;
		this.folder = folder;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		Bundle args = null;
		
		// Any position other than 0 or 1 returns null; getCount keeps the pager to those two.
		switch (position) {
		case 0:
			fragment = new OpusFilesFragment();
			args = new Bundle();
        	
			if (this.folder != null && !this.folder.isEmpty()) {
				args.putString("folder", this.folder);
			}
			
	        // A Bundle is always set, even without a folder, so the fragment can read
	        // getArguments() directly. An empty folder is left out, so the fragment reads it as
	        // null.
	        fragment.setArguments(args);
			break;
		case 1:
			fragment = new FilesFragment();
			args = new Bundle();
        	
			if (this.folder != null && !this.folder.isEmpty()) {
				args.putString("folder", this.folder);
			}
			
	        fragment.setArguments(args);
			break;
		}
		
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String[] titleStrings = new String[] {
				context.getResources().getString(R.string.tab_opus_files), 
				context.getResources().getString(R.string.tab_converted) 
		};
			
		return titleStrings[position];
	}
}
