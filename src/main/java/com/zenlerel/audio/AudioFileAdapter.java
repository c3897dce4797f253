/*
 * Feeds a list view from a shared list of AudioFile rows in one of two layouts: a flat list of
 * every file in list order, or folder mode, where one row per named folder (sorted
 * case-insensitively) comes first and the unassigned files follow as single rows. The constructor
 * and regroup build a folder-name map and a sorted name list from the files; getCount, getItem and
 * getItemViewType read those to map a position to a row. Playing and paused flags live on the
 * AudioFile objects, and playback itself is handed to MainActivity when the context is one.
 * Neighbour indices stored when a track starts let the host call playNext and playPrevious.
 */
package com.zenlerel.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlerel.opus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class AudioFileAdapter extends BaseAdapter {
    /**
     * The caller's list itself, assigned without a copy, so deletions made here are seen by the
     * caller too.
     */
    private ArrayList<AudioFile> files;
    /**
     * Folder name to the files in that folder, in the order of files; the unassigned files sit
     * under the unassigned_text string resource as key.
     */
    private HashMap<String, ArrayList<AudioFile>> filesByFolder;
    /**
     * Every key of filesByFolder except the unassigned one, sorted case-insensitively; in folder
     * mode these names fill the first rows.
     */
    private ArrayList<String> folderNames;
    private LayoutInflater inflater;
    /**
     * False by default, which shows the flat list.
     */
    private boolean folderMode;
    private Context context;
    /**
     * Read from MainActivity only in the constructor; when non-null, neighbour linking ignores
     * date groups.
     */
    private String activeFolder;
    private InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Rejects an insertion when the whole inserted text occurs in this set of characters;
            // typing "?" gives a one-character source, which matches, so nothing is inserted.
            if (source != null && "?:\"*|/\\<>.,' ".contains(
                    "" + source)) {
                // Returning an empty string drops the inserted text, while returning null keeps
                // the input as typed.
                return "";
            }
            return null;
        }
    };

    public AudioFileAdapter(Context context, ArrayList<AudioFile> arrayList) {
        inflater = LayoutInflater.from(context);
        files = arrayList;
        filesByFolder = new HashMap<>();
        folderNames = new ArrayList<>();

        // The first file of a folder creates its list and later ones are appended, so each folder
        // list keeps the order of files.
        for (AudioFile file : files) {
            if (!filesByFolder.containsKey(file.folderName)) {
                ArrayList<AudioFile> folderFiles = new ArrayList<>();
                folderFiles.add(file);
                filesByFolder.put(file.folderName, folderFiles);

                // The unassigned files appear as single rows, not as a folder row, so their key is
                // left out of folderNames.
                if (!file.folderName.equals(context.getResources().getString(R.string.unassigned_text))) {
                    folderNames.add(file.folderName);
                }
            } else {
                ArrayList<AudioFile> folderFiles = filesByFolder.get(file.folderName);
                folderFiles.add(file);
            }
        }

        // Case-insensitive order, e.g. "beta" and "Alpha" become "Alpha", "beta".
        Collections.sort(folderNames, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareToIgnoreCase(b);
            }
        });

        this.context = context;

        if (this.context instanceof MainActivity) {
            activeFolder = ((MainActivity)this.context).getFolder();
        }

        // Headers must be computed before the first rows are drawn.
        updateHeaders();
    }

    /**
     * Clears playing on every file and sets it, plus unpaused, on the match only; passing null
     * clears every file. AudioFile does not override equals, so the match is by identity. Paused
     * flags of the other files are left as they are.
     */
    private void setPlaying(AudioFile itemPlaying) {
        for (AudioFile file : files) {
            // only set item with new index as "playing" and "unpaused"
            file.playing = false;

            if (itemPlaying != null && file.equals(itemPlaying)) {
                file.playing = true;
                file.paused = false;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Leaves at most one file paused; null clears the flag everywhere.
     */
    private void setPaused(AudioFile itemPaused) {
        for (AudioFile file : files) {
            // only set item with new index as "paused"
            file.paused = false;

            if (itemPaused != null && file.equals(itemPaused)) {
                file.paused = true;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Row state is updated before the activity starts the track; outside MainActivity nothing
     * happens.
     */
    private void startPlayback(AudioFile fileToPlay) {
        if (context instanceof MainActivity) {
            setPlaying(fileToPlay);
            ((MainActivity)context).playTrack(fileToPlay);
        }
    }

    /**
     * Clears every playing flag, then asks the activity to stop this file.
     */
    private void stopPlayback(AudioFile fileToStop) {
        if (context instanceof MainActivity) {
            setPlaying(null);
            ((MainActivity) context).stopTrack(fileToStop, false);
        }
    }

    /*
       set date group headers
     */
    public void updateHeaders() {
        if (folderMode) {
            String unassignedText = context.getResources().getString(R.string.unassigned_text);

            if (filesByFolder != null && filesByFolder.containsKey(unassignedText)) {
                List<String> dateTagsShown = new ArrayList<>();

                for (AudioFile file : filesByFolder.get(unassignedText)) {
                    if (!dateTagsShown.contains(file.dateGroup)) {
                        file.headerShown = true;
                        dateTagsShown.add(file.dateGroup);
                    } else {
                        file.headerShown = false;
                    }
                }
            }
        } else {
            List<String> dateTagsShown = new ArrayList<>();

            for (AudioFile file : files) {
                if (!dateTagsShown.contains(file.dateGroup)) {
                    file.headerShown = true;
                    dateTagsShown.add(file.dateGroup);
                } else {
                    file.headerShown = false;
                }
            }
        }
    }

    /**
     * Expects audioFile.folderName to hold the new folder already, with currentFolder being the
     * old one; when the old folder is not in the map, nothing changes. The file is removed from
     * the old list and appended to the new one, and a new folder name is appended to the end of
     * folderNames, which only the constructor and regroup sort. Neither headers nor the view are
     * refreshed here, so the caller must do it.
     */
    public void moveToFolder(String currentFolder, AudioFile audioFile) {
        if (filesByFolder != null && filesByFolder.containsKey(currentFolder)) {
            ArrayList<AudioFile> audioFiles = filesByFolder.get(currentFolder);
            audioFiles.remove(audioFile);

            if (filesByFolder.containsKey(audioFile.folderName)) {
                filesByFolder.get(audioFile.folderName).add(audioFile);
            } else {
                ArrayList<AudioFile> newFolder = new ArrayList<>();
                newFolder.add(audioFile);
                filesByFolder.put(audioFile.folderName, newFolder);

                if (!audioFile.folderName.equals(context.getResources().getString(R.string.unassigned_text))) {
                    folderNames.add(audioFile.folderName);
                }
            }

            // The unassigned list is shown as single rows, so it is re-sorted newest first after
            // the append.
            if (audioFile.folderName.equals(context.getResources().getString(R.string.unassigned_text))) {
                AudioFile.sortNewestFirst(filesByFolder.get(audioFile.folderName));
            }
        }
    }

    /**
     * Plays the file at the current file's stored nextIndex; -1 or an index outside files does
     * nothing. The new file gets fresh neighbours, so repeated calls keep walking forward.
     */
    public void playNext(AudioFile currentFile) {
        int index = currentFile.nextIndex;

        if (index > -1 && index < files.size()) {
            AudioFile fileToPlay = files.get(index);

            fileToPlay.nextIndex = -1;
            fileToPlay.prevIndex = -1;

            // Example with opus files at positions 4, 5, 6 in groups Today, Today, Yesterday and
            // no active folder: playing 5 links prev 4 but no next, since 6 is in another group,
            // so playNext stops at the end of the group. Only the played file's isOpus is checked,
            // not the neighbour's.
            if (index - 1 > -1 && index - 1 < files.size() &&
                    (files.get(index-1).dateGroup.equals(fileToPlay.dateGroup)
                            || !fileToPlay.isOpus || activeFolder != null)) {
                // link the previous item only within the same date group, unless non-opus or inside a folder
                fileToPlay.prevIndex = index - 1;
            }

            if (index + 1 > -1 && index + 1 < files.size() &&
                    (files.get(index+1).dateGroup.equals(fileToPlay.dateGroup)
                            || !fileToPlay.isOpus || activeFolder != null)) {
                // link the next item only within the same date group, unless non-opus or inside a folder
                fileToPlay.nextIndex = index + 1;
            }

            startPlayback(fileToPlay);
        }
    }

    /**
     * The set of file rows that get date headers depends on the mode, so headers are recomputed
     * before redrawing.
     */
    public void setFolderMode(boolean mode) {
        folderMode = mode;

        updateHeaders();

        notifyDataSetChanged();
    }

    /**
     * Mirrors playNext, starting from the stored prevIndex and giving the new file fresh
     * neighbours in both directions.
     */
    public void playPrevious(AudioFile currentFile) {
        int index = currentFile.prevIndex;

        if (index > -1 && index < files.size()) {
            AudioFile fileToPlay = files.get(index);

            fileToPlay.nextIndex = -1;
            fileToPlay.prevIndex = -1;

            if (index - 1 > -1 && index - 1 < files.size() &&
                    (files.get(index-1).dateGroup.equals(fileToPlay.dateGroup)
                            || !fileToPlay.isOpus || activeFolder != null)) {
                // link the previous item only within the same date group, unless non-opus or inside a folder
                fileToPlay.prevIndex = index - 1;
            }

            if (index + 1 > -1 && index + 1 < files.size() &&
                    (files.get(index+1).dateGroup.equals(fileToPlay.dateGroup)
                            || !fileToPlay.isOpus || activeFolder != null)) {
                // link the next item only within the same date group, unless non-opus or inside a folder
                fileToPlay.nextIndex = index + 1;
            }

            startPlayback(fileToPlay);
        }
    }

    /**
     * Rebuilds the grouping from files, for use after folder names change or files are removed; a
     * folder left with no files gets no entry and no row. The result is copied into the existing
     * map and list, so the same instances are kept. Passing false lets the caller delay the
     * redraw.
     */
    public void regroup(boolean notifyChanged) {
        HashMap<String, ArrayList<AudioFile>> updatedFolderMap = new HashMap<>();
        ArrayList<String> updatedFolderList = new ArrayList<>();

        for (AudioFile audioFile : files) {
            if (!updatedFolderMap.containsKey(audioFile.folderName)) {
                ArrayList<AudioFile> fileList = new ArrayList<>();
                fileList.add(audioFile);
                updatedFolderMap.put(audioFile.folderName, fileList);

                if (!audioFile.folderName.equals(context.getResources().getString(R.string.unassigned_text))) {
                    updatedFolderList.add(audioFile.folderName);
                }
            } else {
                ArrayList<AudioFile> fileArrayList = updatedFolderMap.get(audioFile.folderName);

                fileArrayList.add(audioFile);
            }
        }

        Collections.sort(updatedFolderList, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareToIgnoreCase(b);
            }
        });

        filesByFolder.clear();
        folderNames.clear();

        filesByFolder.putAll(updatedFolderMap);
        folderNames.addAll(updatedFolderList);

        updateHeaders();

        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        String unassignedText = context.getResources().getString(R.string.unassigned_text);
        int count;

        if (folderMode) {
            if (filesByFolder.containsKey(unassignedText)) {
                count = (filesByFolder.keySet().size() - 1) + filesByFolder.get(unassignedText).size();
            } else {
                count = filesByFolder.keySet().size();
            }
        } else {
            count = files.size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item;

        if (folderMode) {
            if (position < folderNames.size()) {
                FolderGroup folderGroup = new FolderGroup();
                String folderName = folderNames.get(position);

                folderGroup.setFolderName(folderName);
                folderGroup.setFiles(filesByFolder.get(folderName));

                item = folderGroup;
            } else {
                int index = position - folderNames.size();
                ArrayList<AudioFile> subItem = filesByFolder.get(context.getResources().getString(R.string.unassigned_text));
                item = subItem.get(index);
            }
        } else {
            item = files.get(position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item once the list changes.
        return position;
    }

    /**
     * Type 0 is an opus file row, type 1 a folder row and type 2 any other file row. The count
     * must cover all three, or recycled views of the wrong layout would be handed back.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Starts as 0 (opus file row); folder rows in folder mode become 1, and file rows whose
        // extension is not exactly "opus" become 2.
        int viewType = 0;

        if (folderMode) {
            if (position < folderNames.size()) {
                viewType = 1;
            }
        }

        if (viewType == 0 && !((AudioFile)getItem(position)).extension.equals("opus")) {
            viewType = 2;
        }

        return viewType;
    }

    /**
     * Shows the folder name and its file count, e.g. "3 files"; a tap asks the activity to open
     * that folder.
     */
    private void bindFolderRow(View view, PlaybackViews holder, int index) {
        final FolderGroup group = (FolderGroup)getItem(index);

        holder.nameText.setText(group.getFolderName());
        holder.subtitleText.setText(group.getFiles().size() + " files");

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context instanceof MainActivity) {
                    ((MainActivity)context).launchFolder(group.getFolderName());
                }
            }
        });
    }

    /**
     * Rebinds every widget and listener on each call, since a recycled view may have shown another
     * file; each listener captures this row's file. Opus rows show the file name with its
     * extension, and other rows show displayName.
     */
    private void bindFileRow(final PlaybackViews holder, final int index) {
        final AudioFile file = (AudioFile)getItem(index);

        if (file.extension.equals("opus")) {
            holder.nameText.setText(file.name);
        } else {
            holder.nameText.setText(file.displayName);
        }

        // The range 0 to 100 matches progress times 100; e.g. progress 0.375 gives 37, as the cast
        // truncates.
        holder.seekBar.setMax(100);
        // Selected means this file is playing.
        holder.playStopButton.setSelected(file.playing);
        // selected while not paused
        holder.playPauseButton.setSelected(!file.paused);

        // The controls stay hidden unless this file is playing.
        holder.controlsLayout.setVisibility(file.playing ? View.VISIBLE : View.GONE);

        if (file.playing) {
            // A null time text leaves whatever the view already shows.
            if (file.durationText != null) {
                holder.durationText.setText(file.durationText);
            }

            if (file.positionText != null) {
                holder.positionText.setText(file.positionText);
            }

            holder.seekBar.setProgress((int)(file.progress * 100));
        }

        // The button's selected state, not file.playing, decides between start and stop.
        holder.playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if stopped, start track
                if (!holder.playStopButton.isSelected()) {
                    file.nextIndex = -1;
                    file.prevIndex = -1;

                    // Neighbours are positions in files, not adapter positions, which folder mode
                    // offsets by the number of folder rows.
                    int fileIndex = files.indexOf(file);
                    // Links neighbours as playNext does, so the host can continue through the same
                    // date group.
                    if (fileIndex - 1 > -1 && fileIndex - 1 < files.size() &&
                            (files.get(fileIndex-1).dateGroup.equals(file.dateGroup)
                                    || !file.isOpus || activeFolder != null)) {
                        // link the previous item only within the same date group, unless non-opus or inside a folder
                        file.prevIndex = fileIndex - 1;
                    }

                    if (fileIndex + 1 > -1 && fileIndex + 1 < files.size() &&
                            (files.get(fileIndex+1).dateGroup.equals(file.dateGroup)
                            || !file.isOpus || activeFolder != null)) {
                        // link the next item only within the same date group, unless non-opus or inside a folder
                        file.nextIndex = fileIndex + 1;
                    }

                    startPlayback(file);

                    // also show pause icon
                    holder.playPauseButton.setSelected(true);
                } else {
                    stopPlayback(file);
                }

                // Toggled after the action, so an unselected button becomes selected once playback
                // starts.
                holder.playStopButton.setSelected(!(holder.playStopButton.isSelected()));
            }
        });

        // An unselected button means paused, so a tap resumes and clears every paused flag; a
        // selected one pauses this file.
        holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!holder.playPauseButton.isSelected()) {
                    if (context instanceof MainActivity) {
                        setPaused(null);
                        ((MainActivity) context).resumeTrack(file);
                    }
                } else {
                    if (context instanceof MainActivity) {
                        setPaused(file);
                        ((MainActivity) context).pauseTrack(file);
                    }
                }

                // Flips the state to match the action just taken.
                holder.playPauseButton.setSelected(!(holder.playPauseButton.isSelected()));
            }
        });

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            // Runs only when the finger is lifted, so a drag seeks once; 40 of 100 stores 0.4. The
            // progress is stored either way, but the activity is asked to seek only while this
            // file plays.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                file.progress = (float)seekBar.getProgress() / seekBar.getMax();

                if (file.playing && context instanceof MainActivity) {
                    ((MainActivity)context).seekTrack(file);
                }
            }

        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context instanceof MainActivity) {
                    ((MainActivity)context).shareTrack(file);
                }
            }
        });

        // Before the move dialog opens, a date header on this file is handed to the next file in
        // the list when that one has none, so the label stays visible once this row leaves.
        holder.moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context instanceof MainActivity) {
                    int pos = files.indexOf(file);

                    if (pos + 1 < files.size()) {
                        AudioFile nextFile = files.get(pos + 1);

                        if (!nextFile.headerShown && file.headerShown) {
                            nextFile.headerShown = file.headerShown;
                        }
                    }

                    ((MainActivity)context).showMoveDialog(file);
                }
            }
        });

        // Asks for confirmation first: the positive button, labelled with the no_button string,
        // does nothing, while the negative button, labelled with the yes_button string, deletes.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.delete_confirmation_title))
                                .setMessage(context.getResources().getString(R.string.delete_confirmation_message))
                                .setPositiveButton(context.getResources().getString(R.string.no_button), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Do nothing
                                            }
                                        })
                                .setNegativeButton(context.getResources().getString(R.string.yes_button), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Playback of the file is stopped before it is
                                                // deleted from disk.
                                                stopPlayback(file);

                                                // Lists and database are changed only when the file
                                                // was actually deleted.
                                                if (file.file.delete()) {
                                                    // pass the date header on to the following item
                                                    int pos = files.indexOf(file);

                                                    if (pos + 1 < files.size()) {
                                                        AudioFile nextFile = files.get(pos + 1);

                                                        if (!nextFile.headerShown && file.headerShown) {
                                                            nextFile.headerShown = file.headerShown;
                                                        }
                                                    }

                                                    // Removed from the shared list; regroup rebuilds the
                                                    // folder map from it.
                                                    files.remove(file);

                                                    FileDatabase db = new FileDatabase(context);

                                                    // The database entry is cleared from the opus or the
                                                    // mp3 table, chosen by isOpus.
                                                    if (file.isOpus) {
                                                        db.clearOpusEntry(file.id);
                                                    } else {
                                                        db.clearMp3Entry(file.id);

                                                        file.displayName = null;
                                                        file.convertedPath = null;
                                                    }

                                                    // MainActivity takes over the follow-up; any other
                                                    // context just redraws the list.
                                                    if (context instanceof MainActivity) {
                                                        ((MainActivity)context).showDeleteDialog(file);
                                                    } else {
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }).setIcon(R.drawable.ic_music_delete);

                builder.show();
            }
        });

        // The folder label appears only for a named folder other than the unassigned one, and a
        // tap on it opens that folder.
        if (file.folderName != null && !file.folderName.isEmpty() &&
                !file.folderName.equals(context.getResources().getString(R.string.unassigned_text))) {
            holder.folderLayout.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(file.folderName);

            holder.folderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof MainActivity) {
                        ((MainActivity)context).launchFolder(file.folderName);
                    }
                }
            });
        } else {
            holder.folderLayout.setVisibility(View.GONE);
        }

        // Only opus rows have the date header, convert button and converted label, and only other
        // rows have the rename button, matching the layouts bindFileView inflates.
        if (file.extension.equals("opus")) {
            // set visible state of date tag (if not null/empty value)
            if (file.dateGroup != null && !file.dateGroup.isEmpty() && file.headerShown) {
                holder.dateText.setText(file.dateGroup);
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            holder.convertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).convertTrack(file);
                    }
                }
            });

            // Set when the constructor found a .mp3 or .wav copy in the WAVE folder.
            if (file.convertedPath != null && !file.convertedPath.isEmpty()) {
                holder.convertedText.setVisibility(View.VISIBLE);
                holder.convertedText.setText(context.getResources().getString(R.string.converted_text));
            } else {
                holder.convertedText.setVisibility(View.GONE);
            }
        } else {
            // Opens a rename dialog prefilled with the current name without its extension.
            holder.renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle(context.getResources().getString(R.string.rename_alert_title));
                    View dialogView = inflater.inflate(R.layout.layout_alert_dialog, null);
                    final EditText editText = dialogView.findViewById(R.id.name_edit_text);

                    if (file.isOpus) {
                        editText.setText(FilenameUtils.getBaseName(file.name));
                    } else {
                        editText.setText(FilenameUtils.getBaseName(file.displayName));
                    }

                    // The filter array replaces any filters the EditText already had.
                    editText.setFilters(new InputFilter[]{nameFilter});

                    dialogBuilder.setView(dialogView);
                    // Null listeners here, with the real positive handler set in onShow, keep the
                    // dialog open after a rename click unless the handler dismisses it, so a taken
                    // name can be corrected in place.
                    dialogBuilder.setPositiveButton(context.getResources().getString(R.string.rename_button), null);
                    dialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_button), null);

                    final AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // Playback of this file stops and the pause button resets
                                    // before its path changes.
                                    stopPlayback(file);
                                    holder.playPauseButton.setSelected(false);

                                    File wavDirectory =
                                            new File(Environment.getExternalStorageDirectory() +
                                                    File.separator + "Opus-LW" + File.separator + "WAVE");
                                    boolean dirsMade;

                                    // A missing WAVE folder is created; one that exists already
                                    // counts as success.
                                    if (!wavDirectory.exists()) {
                                        dirsMade = wavDirectory.mkdirs();
                                    } else {
                                        dirsMade = true;
                                    }

                                    if (dirsMade) {
                                        File fileToRename = file.file;
                                        // The new file always lands in the WAVE folder with the
                                        // old extension; typing "take2" for a .wav file gives
                                        // WAVE/take2.wav.
                                        File newFile = new File(wavDirectory, editText.getText().toString()
                                                + "." + file.extension);

                                        // check that the source exists and the new name is free
                                        if (fileToRename.exists()) {
                                            // An unchanged name only closes the dialog.
                                            if (fileToRename.getAbsolutePath()
                                                    .equals(newFile.getAbsolutePath())) {
                                                alertDialog.dismiss();
                                            } else if (!newFile.exists()) {
                                                boolean rename = fileToRename.renameTo(newFile);

                                                // On success the row, database entry, list and host
                                                // are updated to the new file.
                                                if (rename) {
                                                    file.file = newFile;
                                                    file.displayName = newFile.getName();
                                                    file.convertedPath = newFile.getPath();

                                                    FileDatabase db = new FileDatabase(context);
                                                    db.updateMp3Entry(file);

                                                    notifyDataSetChanged();

                                                    if (context instanceof MainActivity) {
                                                        ((MainActivity)context).notifyTrackUpdated(file);
                                                    }
                                                }

                                                if (rename) {
                                                    Toast.makeText(context,
                                                            context.getResources().getString(R.string.renamed_toast),
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(context,
                                                            context.getResources()
                                                                    .getString(R.string.rename_failed_toast),
                                                            Toast.LENGTH_SHORT).show();
                                                }

                                                alertDialog.dismiss();
                                            } else {
                                                // The target exists: a centred error toast is shown
                                                // and the dialog stays open for another name.
                                                LayoutInflater inflater = LayoutInflater.from(context);
                                                View layout = inflater.inflate(R.layout.error_toast, null);

                                                TextView textView = layout.findViewById(R.id.text);
                                                textView.setText(context.getResources().getString(R.string.file_exists));

                                                Toast toast = new Toast(context);
                                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                                toast.setDuration(Toast.LENGTH_LONG);
                                                toast.setView(layout);
                                                toast.show();
                                            }
                                        } else {
                                            // The source file is gone, so the rename fails and the
                                            // dialog closes.
                                            Toast.makeText(context,
                                                    context.getResources()
                                                            .getString(R.string.rename_failed_toast),
                                                    Toast.LENGTH_SHORT).show();
                                            alertDialog.dismiss();
                                        }
                                    } else {
                                        // The WAVE folder could not be created, so the rename
                                        // fails and the dialog closes.
                                        Toast.makeText(context,
                                                context.getResources().getString(R.string.rename_failed_toast),
                                                Toast.LENGTH_SHORT).show();
                                        alertDialog.dismiss();
                                    }
                                }
                            });
                        }
                    });

                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Inflates a fresh folder row with a holder for its two texts; getView calls it only when no
     * view is recycled.
     */
    private View bindFolderView(ViewGroup parent, final int index) {
        final PlaybackViews holder;
        View view;

            holder = new PlaybackViews();
            view = inflater.inflate(R.layout.row_folder, null);
            holder.nameText = view.findViewById(R.id.folder_text_view);
            holder.subtitleText = view.findViewById(R.id.content_text_view);

            view.setTag(holder);

        return view;
    }

    /**
     * Picks the layout by the file type at this position; opus and other files have view types of
     * their own, so a recycled view always has this layout.
     */
    private View bindFileView(ViewGroup parent, final int index) {
        final PlaybackViews holder;
        final AudioFile file = (AudioFile)getItem(index);
        View view;

            // create hold object to ref elements more quickly, also only used once

            // set parent layout based on file type (opus vs wav)
            holder = new PlaybackViews();

            // Holder fields that the chosen layout lacks stay null; bindFileRow touches them only
            // for the matching file type.
            if (file.extension.equals("opus")) {
                view = inflater.inflate(R.layout.row_opus_file, null);
                holder.convertButton = view.findViewById(R.id.convert_button);
                holder.dateText = view.findViewById(R.id.date_text);
                holder.convertedText = view.findViewById(R.id.converted_text);
            } else {
                view = inflater.inflate(R.layout.row_wav_file, null);
                holder.renameButton = view.findViewById(R.id.rename_button);
            }

            // These views exist in both file layouts.
            holder.folderLayout = view.findViewById(R.id.folder_view);
            holder.subtitleText = view.findViewById(R.id.folder_text);

            // get id for containing text element (pos differs between layouts (wav & opus)
            holder.nameText = view.findViewById(R.id.file_name_text);
            holder.seekBar = view.findViewById(R.id.musicSeekBar);
            holder.playPauseButton = view.findViewById(R.id.playPauseButton);
            holder.moveButton = view.findViewById(R.id.move_to_button);
            holder.positionText = view.findViewById(R.id.musicCurrentLoc);
            holder.durationText = view.findViewById(R.id.musicDuration);

            // set id for hidden track controls layout
            holder.controlsLayout = view.findViewById(R.id.player_lyt);
            holder.playStopButton = view.findViewById(R.id.playStopButton);
            holder.shareButton = view.findViewById(R.id.share_button);
            holder.deleteButton = view.findViewById(R.id.delete_button);

            view.setTag(holder);

        return view;
    }

    /**
     * Inflates only when no recycled view is given, then always binds the data. Folder, opus and
     * other file rows have view types of their own, so a recycled view already has the right
     * layout and holder.
     */
    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        int viewType = getItemViewType(index);

        // map to correct holding view
        // inflate the layout
        if (view == null) {
            // create hold object to ref elements more quickly, also only used once
            switch (viewType) {
                case 0:
                case 2:
                    view = bindFileView(parent, index);
                    break;
                case 1:
                    view = bindFolderView(parent, index);
                    break;
            }
        }

        // map to correct holding object
        // update the item based on the data returned (visual elements)
        switch (viewType) {
            case 0:
            case 2:
                bindFileRow((PlaybackViews)view.getTag(), index);
                break;
            case 1:
                bindFolderRow(view, (PlaybackViews)view.getTag(), index);
                break;
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates to the base class, which redraws the list.
        super.notifyDataSetChanged();
    }

}
