package com.zenlerel.audio;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Class to match Opus files based on the supported file extensions
 *
 */
public class OpusFileFilter  implements FileFilter {
	/** An enumeration of the file extension constants */
	public enum FileExtension {
	   	/** Opus voice and music audio format */
	    OPUS("opus");
	    
	    /**
	     * Not read anywhere; matching uses the constant's name via valueOf.
	     */
	    private String extension; // Extension for each value
	    
	    /**
	     * Constructor that takes the extension value
	     * 
	     * @param extension Extension value for the enumerated Opus
	     * file extension
	     */
	    FileExtension(String extension) {
	    	this.extension = extension;
	    }
	}
	
	private final boolean includeSubfolders; // Define whether to include subfolders
	
	/**
	 * Constructor that includes subfolders by default
	 */
	public OpusFileFilter() {
	    this(true);
	}
	
	/**
	 * Constructor that takes the option to specify whether
	 * to include subfolders in the filter results
	 * 
	 * @param includeSubfolders Flag indicating whether to 
	 * include subfolders in the filter results
	 */
	public OpusFileFilter(boolean includeSubfolders) {
	    this.includeSubfolders = includeSubfolders;
	}
	
	/**
	 * Utility file to determine if a specified file has an 
	 * extension supported by this filter
	 * 
	 * @param file File to test for a matching extension
	 * @return <code>true</code> if the file is supported; 
	 * otherwise, <code>false</code>
	 */
	private boolean isOpusFile(File file) {
		boolean matches = false;
		String fileExt = this.getExtension(file);
		
		if (fileExt != null) {
			try {
				// The extension must equal a constant name ignoring case, so "opus" and "OPUS"
				// both match; a missing extension does not.
				FileExtension.valueOf(fileExt.toUpperCase());
			    matches = true;
			} catch (IllegalArgumentException e) {
				// Do nothing
			}
		}
		
	    return matches;
	}
	
	/**
	 * Utility method to determine whether a directory
	 * contains audio files supported by this filter; 
	 * if the <code>includeSubfolders</code> property
	 * is <code>true</code>, then the directory's subfolders 
	 * will also be tested for the presence of supported audio 
	 * file formats, otherwise the directory never matches.
	 * 
	 * @param folder Folder to test for the presence of supported 
	 * audio formats
	 * @return <code>true</code> if the folder contains supported 
	 * audio files; otherwise, <code>false</code>
	 */
	private boolean hasOpusFiles(final File folder) {
		boolean hasOpusFiles = false;
		
		// With subfolders excluded, directories never pass accept.
		if (this.includeSubfolders == false) {
			hasOpusFiles = false;
		}
		else {
			final ArrayList<File> folders = new ArrayList<File>();
			
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					boolean audioFile = false;
					
					if(file.isFile()) {
						// The .nomedia marker is excluded even though its extension would not
						// match anyway.
						if (file.getName().equals(".nomedia") == false) {
							audioFile = isOpusFile(file);
						}
					}
					else if(file.isDirectory()) {
						// Directories are collected as a side effect of listing, then searched
						// only when this folder holds no Opus file directly.
						folders.add(file);
					}
					
					return audioFile;
				}
			};
			
			// listFiles returns null for an unreadable folder, counted here as empty.
			File[] files = folder.listFiles(filter);
			
			if ((files == null ?  0 : files.length) > 0) {
				hasOpusFiles = true;
			}
			else {				
				for (File subFolder : folders) {
					if (this.hasOpusFiles(subFolder) == true) {
						hasOpusFiles = true;
						break;
					}
				}
			}
		}
		
		return hasOpusFiles;
	}
	
	/**
     * Gets the extension of a file.
     *
     * @param file File to return extension
     *
     * @return The extension of the file.
     */
    public String getExtension(File file) {
        return this.getExtension(file.getName());
    }
    
    /**
     * Gets the extension of a file.
     *
     * @param filename Name of the file to return extension
     *
     * @return The extension of the file.
     */
    public String getExtension(String filename) {
    	String ext = null;
    	int i = filename.lastIndexOf('.');

        // A dot at index 0 is a hidden name, not an extension, so ".opus" yields null. "a.b.opus"
        // yields "opus".
        if (i > 0) {
            ext = filename.substring(i+1);
        }
        
        return ext;
    }

	@Override
	/**
	 * Method to determine if a file matches one of the 
	 * supported media formats for the filter
	 * 
	 * @return <code>true</code> if the file matches; 
	 * otherwise, return<code>false</code>
	 */
	public boolean accept(File file) {
		boolean result = false;
		
		// Hidden or unreadable entries are rejected before the type check, so such folders are
		// never searched.
		if (file.isHidden() || !file.canRead()) {
			return result;
		}
		
		if (file.isDirectory()) {
			result = this.hasOpusFiles(file);
		}
		else {
			result = this.isOpusFile(file);
		}
		
		return result;
	}
}
