/*
 * Models one row of the audio list, built either from explicit values or from a file on disk. The
 * file constructor reads the extension, looks for a converted .mp3 or .wav copy of an opus file in
 * a WAVE folder under external storage, and derives the modified date and its date-group label.
 * The adapter later writes the playback flags, progress, time texts and neighbour indices onto the
 * same object, so it also holds per-row view state. sortNewestFirst orders a list by modified
 * date.
 */
package com.zenlerel.audio;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

// audio file to display in list
public class AudioFile {
    public String path, name;

    public long id;

    // current file references
    public File file;

    public String displayName;

    // converted file full path
    public String convertedPath;

    public String extension;
    /**
     * True only when the extension is exactly "opus"; the check is case-sensitive.
     */
    public boolean isOpus;

    public String folderName;

    // date modified "opus" tag
    public String dateGroup;
    public Date modifiedDate;

    // is opus header (date) shown next to entry?
    public boolean headerShown = false;
    public String durationText, positionText;

    public boolean playing, paused;
    /**
     * Fraction of the track from 0 to 1; the adapter multiplies it by 100 for its seek bar.
     */
    public float progress = 0.0f;

    /**
     * Positions in the adapter's file list of the tracks to play after and before this one; -1
     * means there is none. They are filled in when playback of this file starts.
     */
    public int prevIndex = -1, nextIndex = -1;

    /**
     * Sets only id, name, path and displayName, the last taken from the folder argument; every
     * other field keeps its default.
     */
    public AudioFile(long id, String name, String path, String folder) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.displayName = folder;
    }

    // constructor for a file on disk
    public AudioFile(File fileObj, String folder) {
        this.id = -1;
        this.folderName = folder;
        this.file = fileObj;

        // getExtension returns the text after the last dot, e.g. "memo.opus" gives "opus", and an
        // empty string when the name has no dot.
        this.extension = FilenameUtils.getExtension(file.getName());
        this.isOpus = extension.equals("opus");

        if (this.isOpus) {
            this.name = this.file.getName();
            this.path = this.file.getPath();

            // if a converted MP3 or WAV file exists, set its filename and path
            File wavDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Opus-LW" +
                    File.separator + "WAVE");

            // For "memo.opus" these are WAVE/memo.wav and WAVE/memo.mp3.
            String wavPath = wavDir + File.separator + FilenameUtils.removeExtension(name) + ".wav";
            String mp3Path = wavDir + File.separator + FilenameUtils.removeExtension(name) + ".mp3";

            // The mp3 is checked first, so it wins when both exist; when neither exists,
            // displayName and convertedPath stay null.
            if (new File(mp3Path).exists()) {
                displayName = FilenameUtils.removeExtension(name) + ".mp3";
                this.convertedPath = mp3Path;
            } else {
                if (new File(wavPath).exists()) {
                    displayName = FilenameUtils.removeExtension(name) + ".wav";
                    this.convertedPath = wavPath;
                }
            }
        } else {
            // A non-opus file counts as its own converted copy, so convertedPath points at the
            // file itself.
            this.displayName = fileObj.getName();
            convertedPath = fileObj.getPath();
        }

        this.modifiedDate = new Date(file.lastModified());
        // Rows that share this label share one date header in the adapter.
        this.dateGroup = AppUtils.formatRelativeDate(modifiedDate);
    }

    /**
     * Sorts the list in place, latest modified date first; Collections.sort is stable, so files
     * with equal dates keep their relative order.
     */
    public static void sortNewestFirst(ArrayList<AudioFile> files) {
        Collections.sort(files, new Comparator<AudioFile>() {
            @Override
            public int compare(AudioFile a, AudioFile b) {
                return b.modifiedDate.compareTo(a.modifiedDate);
            }
        });
    }
}
