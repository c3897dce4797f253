/*
 * Shows Opus recordings, either those in one folder or all of them. onCreateView fills the list
 * from the database; with no folder, LoadFilesTask then scans external storage in the background,
 * records each file in the database, and swaps the results in on the UI thread. The files field is
 * the list given to the adapter, and every load refills it in place with clear and addAll instead
 * of reassigning it.
 */
package com.zenlerel.audio;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerel.opus.R;

import java.io.File;
import java.util.ArrayList;

public class OpusFilesFragment extends Fragment {
	private ArrayList<AudioFile> files;
	private AudioFileAdapter adapter;
	private ListView listView;
	private TextView emptyTextView;
	private String folderName;
	
	/**
	 * Walks the tree depth first. OpusFileFilter passes readable, non-hidden directories that hold
	 * Opus files somewhere below them, and files with an opus extension in any case; this loop
	 * then keeps only names ending in lowercase .opus.
	 */
	private ArrayList<File> collectOpusFiles(File directory) {
		ArrayList<File> opusFiles = new ArrayList<File>();
		
		if (directory.exists()) {
			// listFiles returns null for an unreadable directory, which lists nothing.
			File[] files = directory.listFiles(new OpusFileFilter());
			
			for(File file : files != null ? files : new File[0]) {
				if (file.isDirectory()) {
					opusFiles.addAll(collectOpusFiles(file));
				}
				else if (file.getName().endsWith(".opus")) {
					opusFiles.add(file);
				}
			}
		}
		
		return opusFiles;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_files, container, false);
		// FilesPagerAdapter always supplies a Bundle, and a missing folder key gives null here.
		this.folderName = getArguments().getString("folder");
        
		this.emptyTextView = rootView.findViewById(R.id.empty_text_view);
		this.emptyTextView.setText(this.getActivity().getResources().getString(R.string.no_opus_files_message));
		
		this.listView = rootView.findViewById(R.id.file_list);
		
		this.files = new ArrayList<AudioFile>();
        
        // Both branches query the database. An empty folder name is passed as null so every row is
        // returned, and only rows whose file_path exists on disk come back.
        if (this.folderName != null && !this.folderName.isEmpty()) {
        	this.files = this.loadFolderFiles(this.folderName);
        }
        else {
        	this.files = this.loadFolderFiles(null);
        }
        
        AudioFile.sortNewestFirst(this.files);
        
        emptyTextView.setVisibility(this.files != null && this.files.size() > 0 ? View.GONE : View.VISIBLE);
		
        this.adapter = new AudioFileAdapter(this.getActivity(), this.files);
        this.listView.setAdapter(this.adapter);

		// Only the all-files view rescans storage; a folder view relies on rows already in the
		// database.
		if (this.folderName == null || this.folderName.isEmpty()) {
			new LoadFilesTask().execute();
		}
		
		return rootView;
	}
	
	private ArrayList<AudioFile> loadFolderFiles(String folder) {
		// A new helper is created per call. With folder null, queryFiles also registers each row's
		// folder with MainActivity.
		FileDatabase fileDb = new FileDatabase(this.getContext());
        return fileDb.queryFiles(folder, false);
	}
	
	public void updateEmptyState() {
		// Guarded because it is also called from task callbacks that can run after the fragment is
		// detached.
		if (this.isAdded()) {
			this.emptyTextView.setVisibility(this.files != null && this.files.size() > 0 ? View.GONE : View.VISIBLE);
			
			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void refreshList() {
		this.adapter.regroup(true);
	}
	
	public void reloadFiles() {
		new RefreshFilesTask().execute();
	}
	
	public void playNext(AudioFile file) {
		if (this.adapter != null) {
			this.adapter.playNext(file);
		}
	}
	
	public void playPrevious(AudioFile file) {
		if (this.adapter != null) {
			this.adapter.playPrevious(file);
		}
	}
	
	/**
	 * Removes the file only when it is leaving the folder passed as currentFolder.
	 */
	public void removeMovedFile(AudioFile file, String currentFolder) {
		// currentFolder must not be null. contains and remove match through AudioFile's equals.
		if (!currentFolder.equals(file.folderName)) {
			if (this.files.contains(file)) {
				this.files.remove(file);
				this.updateEmptyState();
			}
		}
	}
	
	/**
	 * Matches entries by path and copies the folder, converted path and display name into the
	 * listed object. With a folder shown, the first match ends the scan, and a changed entry is
	 * removed after the loop, because removing inside the for-each would throw
	 * ConcurrentModificationException. With all files shown, every match whose folder changed is
	 * moved in the adapter.
	 */
	public void updateFile(AudioFile file, String currentFolder) {	
		String oldFolder = null;
		AudioFile updateFile = null;
		
		for (AudioFile oldFile : this.files) {	
			if (oldFile.path.equals(file.path)) {
				oldFolder = oldFile.folderName;
				oldFile.folderName = file.folderName;
				oldFile.convertedPath = file.convertedPath;
				oldFile.displayName = file.displayName;
				updateFile = oldFile;
				
				if (currentFolder != null) {
					break;
				}
				
				if (this.adapter != null && !oldFolder.equals(file.folderName)) {
					this.adapter.moveToFolder(oldFolder, oldFile);
				}
			}
		}
		
		// Example: shown folder A, file moved to B. oldFolder is A and the entry's folder is now
		// B, so it leaves this list.
		if (currentFolder != null && updateFile != null && !oldFolder.equals(updateFile.folderName)) {
			this.files.remove(updateFile);
		}
		
		this.updateEmptyState();
	}
	
	public void setFolderMode(boolean folderMode) {
		if (this.adapter != null) {
			this.adapter.setFolderMode(folderMode);
		}
	}
	
	/**
	 * Builds a fresh list and touches the shared list and adapter only when shouldRefreshAdapter
	 * is true, which is why the background task passes false. A NullPointerException, such as
	 * getActivity() returning null after detach, is logged, and the files gathered so far are
	 * returned.
	 */
	public ArrayList<AudioFile> loadFiles(boolean shouldRefreshAdapter) {
		ArrayList<AudioFile> files = new ArrayList<AudioFile>();
			
		try {
	        if (this.folderName != null && !this.folderName.isEmpty()) {
	        	files.addAll(this.loadFolderFiles(this.folderName));
	        }
	        else {
	        	FileDatabase fileDb = new FileDatabase(getActivity());
	        	SQLiteDatabase db = fileDb.getWritableDatabase();
	        	
		        // Every Opus file on external storage is inserted or matched, so its id and stored
		        // names are filled before it is listed. The database is closed even when this throws.
		        try {
		        	for (File f : this.collectOpusFiles(Environment.getExternalStorageDirectory())) {	        		
		        		AudioFile audioFile = new AudioFile(f, this.getActivity().getResources().getString(R.string.unassigned_text));
		        		fileDb.upsertFile(audioFile, db);

		        		files.add(audioFile);
		        	}
		        } finally {
		        	db.close();
		        }
	        }
	        
	        AudioFile.sortNewestFirst(files);
	        AudioFile playedFile = null;
	        
	        if (this.getActivity() instanceof MainActivity) {
	        	playedFile = ((MainActivity)this.getActivity()).getTrack(0);
	        }
	        
	        // Links the playing track to its neighbours in the new list, staying within one date
	        // group unless the track is not Opus or a folder is shown. Example: playing at index 3
	        // of 4 files, prevIndex becomes 2 if that file's dateGroup matches, while index 4 is
	        // out of range, so nextIndex stays -1.
	        if (playedFile != null && playedFile.playing) {		        
	        	int playedFileIndex = -1;

	        	// If there is an opus track currently playing, loop through
	        	// the list of files and find the first one that matches the
	        	// one that is playing
		        for (AudioFile file : files) {
		        	if (file.id == playedFile.id) {	
		        		playedFileIndex = files.indexOf(file);
		        		playedFile.nextIndex = -1;
		        		playedFile.prevIndex = -1;
		        		
		        		int previousIndex = playedFileIndex - 1;
		        		int nextIndex = playedFileIndex + 1;
		        		
		        		// If the previous file is in the same group, or the
		        		// current file is not an Opus file, or a folder is
		        		// shown, set the previous index for this file
		        		if (previousIndex > -1 && previousIndex < files.size()) {
		        			if (files.get(previousIndex).dateGroup.equals(playedFile.dateGroup) || (!playedFile.isOpus || (this.folderName != null && !this.folderName.isEmpty()))) {
		        				playedFile.prevIndex = previousIndex;
		        			}
		        		}
		        		
		        		// If the next file is in the same group, or the
		        		// current file is not an Opus file, or a folder is
		        		// shown, set the next index for this file
		        		if (nextIndex > -1 && nextIndex < files.size()) {
		        			if (files.get(nextIndex).dateGroup.equals(playedFile.dateGroup) || (!playedFile.isOpus || (this.folderName != null && !this.folderName.isEmpty()))) {
		        				playedFile.nextIndex = nextIndex;
		        			}
		        		}
		        		
		        		break;
		        	}
		        }
		        
		        	
				if (playedFileIndex > -1) {
					// The playing instance itself replaces the entry found by id, so the list
					// keeps its playing flag and neighbour indices.
					files.set(playedFileIndex, playedFile);
				}
	        }
	        
	        // If requested, refresh the audio file list
	        // shown by the adapter
	        if (shouldRefreshAdapter && this.adapter != null && this.files != null) {
	        	this.files.clear();
	        	this.files.addAll(files);
	        	this.adapter.regroup(false);
	        }
        }
        catch (NullPointerException e) {
        	e.printStackTrace();
        }
		
		return files;
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and bracket the scan with the activity's
	 * beginLoading and endLoading; doInBackground only collects the list.
	 */
	class LoadFilesTask extends AsyncTask<Void, Void, Void> {
		ArrayList<AudioFile> files = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (isAdded()) {
				if (OpusFilesFragment.this.getActivity() instanceof MainActivity) {
		        	((MainActivity)OpusFilesFragment.this.getActivity()).beginLoading();
		        }
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isAdded()) {
				files = loadFiles(false);
			}
			
			return null;  
		}
		
		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);
			
			if (isAdded()) {
				// files stays null when the fragment was detached before doInBackground ran, which
				// leaves the current list unchanged.
				if (files != null && adapter != null && OpusFilesFragment.this.files != null) {
					OpusFilesFragment.this.files.clear();
					OpusFilesFragment.this.files.addAll(files);
					adapter.regroup(false);
				}
		        
				updateEmptyState();
		        
				if (OpusFilesFragment.this.getActivity() instanceof MainActivity) {
		        	((MainActivity)OpusFilesFragment.this.getActivity()).endLoading();
		        }
			}
		}
	}
	
	class RefreshFilesTask extends AsyncTask<Void, Void, Void> {
		ArrayList<AudioFile> files = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Like LoadFilesTask, this only reads here; the shared list and the adapter change in
			// onPostExecute, on the UI thread.
			boolean isAdded = isAdded();
			
			try {
				if (isAdded) {
			        ArrayList<AudioFile> files = new ArrayList<AudioFile>();
			        
			        if (folderName != null && !folderName.isEmpty()) {
			        	files = loadFolderFiles(folderName);
			        }
			        else {
			        	files = loadFolderFiles(null);
			        }
			        
			        AudioFile.sortNewestFirst(files);
			        
			        this.files = files;
	        	}
	        }
	        catch (NullPointerException e) {
	        	e.printStackTrace();
	        }
			
			return null;  
		}
		
		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);
			
			if (isAdded()) {        
				// files is null when the fragment was detached or the load threw, so the shown
				// list is kept.
				if (files != null) {
			        OpusFilesFragment.this.files.clear();
			        OpusFilesFragment.this.files.addAll(files);
			        
			        if (adapter != null) {
				        adapter.regroup(false);
			        }
				}
	        	updateEmptyState();
			}
		}
	}
}
