/*
 * Pairs a folder name with that folder's file list, so the adapter's folder rows can show the name
 * and file count.
 */
package com.zenlerel.audio;

import java.util.ArrayList;

public class FolderGroup {
    private String folderName;
    private ArrayList<AudioFile> files;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String name) {
        folderName = name;
    }

    public void setFiles(ArrayList<AudioFile> files) {
        this.files = files;
    }

    public ArrayList<AudioFile> getFiles() {
        return files;
    }
}
