package com.zenlerel.audio;

import java.io.File;
import java.io.FileFilter;

/**
 * Lets folders and converted audio files (.wav and .mp3) through, so that the scan of converted
 * files can recurse into subfolders.
 */
public class AudioFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        String name = file.getName();

        // The suffix check is case-sensitive, so "song.MP3" is rejected, while a directory passes
        // whatever its name.
        return file.isDirectory() || name.endsWith(".wav") || name.endsWith(".mp3");
    }
}
