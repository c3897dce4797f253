/*
 * Lists audio files, either those of one folder named by the "folder" argument or all files.
 * onCreateView reads the database synchronously; in all-files mode it also starts ScanTask, which
 * walks external storage, upserts every audio file found, links the playing track to its
 * neighbours and then refills the list on the UI thread. RefreshTask reloads from the database
 * alone. The list instance is shared with the adapter, so updates clear and refill it and then
 * regroup the adapter instead of assigning a new list.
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

public class FilesFragment extends Fragment {

    /**
     * Passed to the adapter, so later code changes its contents in place to keep the adapter in
     * step.
     */
    private ArrayList<AudioFile> files;
    private ListView fileList;
    private AudioFileAdapter adapter;
    private TextView emptyView;
    private String folderName;

    public FilesFragment() {
    }

    /**
     * Recurses into every subdirectory and keeps only names ending in ".wav" or ".mp3"
     * (case-sensitive), after AudioFileFilter has decided what listFiles returns; a missing
     * directory gives an empty list.
     */
    private ArrayList<File> collectAudioFiles(File filesDir) {
        ArrayList<File> files = new ArrayList<>();

        if(filesDir.exists()){
            // listFiles returns null if the path is not a readable directory; that lists nothing.
            File[] allFiles = filesDir.listFiles(new AudioFileFilter());
            for(File file: allFiles != null ? allFiles : new File[0]){
                if(file.isDirectory()) {
                    ArrayList<File> subFiles = collectAudioFiles(file);
                    files.addAll(subFiles);
                } else if(file.getName().endsWith(".wav") || file.getName().endsWith(".mp3")){
                    files.add(file);
                }
            }
        }

        return files;
    }


    /**
     * Opens a new FileDatabase on each call; a null folder name queries all files.
     */
    private ArrayList<AudioFile> queryFiles(String folderName){
        FileDatabase fileDatabase = new FileDatabase(getContext());
        return fileDatabase.queryFiles(folderName, true);
    }

    public void refreshViews(){
        // The empty message shows when the list is null or has no entries.
        emptyView.setVisibility((files != null && files.size() > 0) ? View.GONE : View.VISIBLE);
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void redrawAdapter(){
        adapter.regroup(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_files, container, false);

        // Requires the fragment to have been created with an arguments bundle; a missing "folder"
        // key means all-files mode.
        this.folderName = getArguments().getString("folder");

        emptyView = rootView.findViewById(R.id.empty_text_view);
        emptyView.setText(getActivity().getResources().getString(R.string.no_converted_files_message));

        fileList = rootView.findViewById(R.id.file_list);

        files = new ArrayList<>();

        // A null and an empty folder name both query all files.
        if(this.folderName != null && !this.folderName.isEmpty()) {
            files = queryFiles(this.folderName);
        }   else {
            files = queryFiles(null);
        }

        AudioFile.sortNewestFirst(files);

        emptyView.setVisibility((files != null && files.size() > 0) ? View.GONE : View.VISIBLE);

        adapter = new AudioFileAdapter(getActivity(), files);

        fileList.setAdapter(adapter);

        // Only all-files mode scans storage, as folder views come straight from the database.
        if(this.folderName == null || this.folderName.isEmpty()) {
            new ScanTask().execute();
        }

        return rootView;
    }


    /**
     * Runs on the background thread from ScanTask with inUIThread false; with true it also
     * replaces the shown list and regroups. A NullPointerException anywhere, as when the fragment
     * has lost its activity, is caught and whatever was gathered so far is returned.
     */
    public ArrayList<AudioFile> loadFiles(boolean inUIThread){
        ArrayList<AudioFile> allFiles = new ArrayList<>();
        try {
            if(this.folderName != null && !this.folderName.isEmpty()) {
                allFiles.addAll(queryFiles(this.folderName));
            } else {
                // Scans the WAVE folder inside "Opus-LW" on external storage.
                File filesDir = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "Opus-LW" + File.separator + "WAVE");

                ArrayList<File> newFiles = collectAudioFiles(filesDir);

                FileDatabase fileDatabase = new FileDatabase(getContext());
                // Upserting each scanned file keeps the database in step with storage; the
                // connection is shared for the loop and closed afterwards, even when the loop throws.
                SQLiteDatabase dbInstance = fileDatabase.getWritableDatabase();
                try {
                    for (File file : newFiles) {

                        // Each scanned file becomes an AudioFile carrying the unassigned_text
                        // string before it is upserted.
                        AudioFile audioFile = new AudioFile(file, getActivity().getResources().getString(R.string.unassigned_text));
                        fileDatabase.upsertFile(audioFile, dbInstance);
                        allFiles.add(audioFile);


                    }
                } finally {
                    dbInstance.close();
                }
            }
            AudioFile.sortNewestFirst(allFiles);

            AudioFile currentTrack = null;

            if(getActivity() instanceof MainActivity) {
                currentTrack = ((MainActivity) getActivity()).getTrack(1);
            }
            // Only a playing track is linked. It is matched by id, both indexes are reset to -1
            // and then set to a neighbour that shares its dateGroup, or to either neighbour when
            // the track isn't Opus or a folder is shown. Example: a track at index 3 whose files
            // at 2 and 4 share its group gets prev 2, next 4; at index 0 prev stays -1.
            if(currentTrack != null && currentTrack.playing){
                int index = -1;
                for(AudioFile audioFile: allFiles){
                    if(audioFile.id == currentTrack.id){
                        index = allFiles.indexOf(audioFile);
                        currentTrack.nextIndex = -1;
                        currentTrack.prevIndex = -1;

                        int prev = index - 1;
                        int next = index + 1;

                        if(prev > -1 && prev < allFiles.size() && (allFiles.get(prev).dateGroup.equals(currentTrack.dateGroup) || !currentTrack.isOpus || (this.folderName != null && !this.folderName.isEmpty()))){
                            currentTrack.prevIndex=prev;
                        }
                        if(next > -1 && next < allFiles.size() && (allFiles.get(next).dateGroup.equals(currentTrack.dateGroup) || !currentTrack.isOpus || (this.folderName != null && !this.folderName.isEmpty()))){
                            currentTrack.nextIndex=next;
                        }
                        break;
                    }
                }
                if(index > -1){
                    // The live track object replaces the freshly built entry, so its playing state
                    // and new indexes stay with the list.
                    allFiles.set(index, currentTrack);
                }
            }
            if(inUIThread && adapter != null) {
                if(files != null) {
                    files.clear();
                    files.addAll(allFiles);
                    adapter.regroup(false);
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return allFiles;
    }

    public void reloadFiles(){
        new RefreshTask().execute();
    }

    public void playNext(AudioFile file){
        if(adapter != null) {
            adapter.playNext(file);
        }

    }

    /**
     * oldFolder must be non-null; removal relies on AudioFile equality.
     */
    public void removeFileIfChanged(AudioFile file, String oldFolder) {

        if(!oldFolder.equals(file.folderName)){
            if(files.contains(file)) {
                files.remove(file);
                refreshViews();
            }
        }
    }

    public void playPrevious(AudioFile file){
        if (adapter != null) {
            adapter.playPrevious(file);
        }
    }

    /**
     * Matches entries by convertedPath. With oldFolder null every match gets the new folder and is
     * moved in the adapter. Otherwise the loop stops at the first match, which is removed from the
     * list if its folder changed.
     */
    public void updateFile(AudioFile audioFile, String oldFolder) {
        String oldFolderName = null;
        AudioFile beingEdited= null;
        for(AudioFile oldFile : files) {
            if(oldFile.convertedPath.equals(audioFile.convertedPath)){
                oldFolderName = oldFile.folderName;
                oldFile.folderName = audioFile.folderName;
                beingEdited = oldFile;
                if(oldFolder != null) {
                    break;
                }
                if (adapter != null) {
                    adapter.moveToFolder(oldFolderName, oldFile);
                }
            }
        }
        if(oldFolder != null){
            if(beingEdited != null && !oldFolderName.equals(beingEdited.folderName))
                this.files.remove(beingEdited);
        }
        refreshViews();
    }

    public void setFolderMode(boolean folderMode){
        if(adapter != null){
            adapter.setFolderMode(folderMode);
        }
    }

    /**
     * Reloads from the database only, without scanning storage. The database is read off the UI
     * thread; the list, adapter and views change on the UI thread afterwards.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when the fragment wasn't added or the query threw, so onPostExecute leaves
         * the list untouched.
         */
        ArrayList<AudioFile> results = null;
        @Override
        protected Void doInBackground(Void... params) {
            boolean isAdded = FilesFragment.this.isAdded();
            try {
                if (isAdded) {
                    ArrayList<AudioFile> allFiles = new ArrayList<>();
                    if (FilesFragment.this.folderName != null && !FilesFragment.this.folderName.isEmpty()) {
                        allFiles = queryFiles(FilesFragment.this.folderName);
                    } else {
                        allFiles = queryFiles(null);
                    }
                    AudioFile.sortNewestFirst(allFiles);
                    results = allFiles;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Checked again because the fragment may have been detached while the query ran.
            if(isAdded()) {
                if (results != null) {
                    files.clear();
                    files.addAll(results);
                    if (adapter != null) {
                        adapter.regroup(false);
                    }
                }
                refreshViews();
            }
        }
    }

    /**
     * Brackets the scan with the host activity's beginLoading and endLoading, each called only
     * while the fragment is added to a MainActivity.
     */
    class ScanTask extends AsyncTask<Void, Void, Void>{

        ArrayList<AudioFile> results = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(isAdded()) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).beginLoading();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAdded()) {
                // false keeps the background thread from touching the adapter; the copy into the
                // shared list happens in onPostExecute.
                results = loadFiles(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(isAdded()) {
                if (results != null && adapter != null) {
                    if (files != null) {
                        files.clear();
                        files.addAll(results);
                        adapter.regroup(false);
                    }
                }
                refreshViews();

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).endLoading();
                }
            }
        }
    }
}
