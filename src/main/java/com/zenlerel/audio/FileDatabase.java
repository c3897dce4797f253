package com.zenlerel.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlerel.opus.R;

import java.io.File;
import java.util.ArrayList;

/**
 * SQLite database to manage the list of files and their properties.
 * This database will hold 1 record per Opus file, as well as it's
 * converted file.  It keeps the Opus recording name, the MP3 file
 * name and the folder of each file.
 *
 */
public class FileDatabase extends SQLiteOpenHelper {
	/** A enumeration of the fields which can be updated for
	 * an audio file record.
	 *
	 */
	public enum UpdateField {
		/** MP3 file name */
		MP3_NAME,
		/** Opus file name */
		OPUS_NAME,
		/** The name of the folder in which the file is located */
		FOLDER_NAME
	}
	
	/**
	 * Kept so queries can read string resources and report folders to the hosting activity when it
	 * is a MainActivity.
	 */
	private Context context; // Android app context
	
	/**
	 * Class constructor
	 * 
	 * @param context Android context containing the database
	 */
	public FileDatabase(Context context) {
		// Schema version 1; raising it runs onUpgrade, which drops the table and every stored
		// link.
		super(context, "OMDB.db", null, 1);
		
		this.context = context;
	}
	
	/**
	 * Method to delete the link for an instance of the file links.
	 * This leaves all of the other columns in the row intact
	 * 
	 * @param id ID of the instance of the file links
	 * @return <code>true</code> if the update was successful; 
	 * otherwise <code>false</code>
	 */
	public boolean clearOpusEntry(long id) {
		boolean success = false;
		
		// An id of -1 marks a file with no database row, so there is nothing to clear.
		if (id != -1) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.putNull("opus_name");
			values.putNull("file_path");
			
			// The id is a long concatenated into the where clause, so no quoting is needed.
			// Clearing both links leaves the MP3 columns and folder intact.
			int rows = db.update("files", values, "_id=" + id, null);
			
			if (rows > 0) {
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Method to delete the link for an instance of the file links.
	 * This leaves all of the other columns in the row intact
	 * 
	 * @param id ID of the instance of the file links
	 * @return <code>true</code> if the update was successful; 
	 * otherwise <code>false</code>
	 */
	public boolean clearMp3Entry(long id) {
		boolean success = false;
		
		if (id != -1) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.putNull("mp3_name");
			values.putNull("mp3_path");
			
			// Returns false when no row has this id, as well as when id is -1.
			int rows = db.update("files", values, "_id=" + id, null);
			
			if (rows > 0) {
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Method to update the link for an instance of the file links.
	 * This leaves all of the other columns in the row intact
	 * 
	 * @param file Audio file containing the link for the update
	 * @return <code>true</code> if the update was successful; 
	 * otherwise <code>false</code>
	 */
	public boolean updateMp3Entry(AudioFile file) {
		boolean success = false;
		
		if (file.id != -1) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put("mp3_path", file.convertedPath);
			values.put("mp3_name", file.displayName);
			
			// Only the MP3 path and name are written; a null convertedPath or displayName is
			// stored as SQL NULL.
			int rows = db.update("files", values, "_id=" + file.id, null);
			
			if (rows > 0) {
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Method to update a single column for an instance of the file
	 * links, or to insert a new record when a folder is assigned
	 * to a file that has no record yet.
	 * 
	 * @param file Audio file containing the link for the update
	 * @param value New value for the column
	 * @param field Type of update to perform
	 * @return <code>true</code> if the update was successful; 
	 * otherwise <code>false</code>
	 */
	public boolean updateField(AudioFile file, String value, 
			UpdateField field) {
		// Starts true but every branch overwrites it, so the result always reflects the insert or
		// update outcome.
		boolean success = true;
		
		// A file with no row can only gain one by being assigned a folder; any other field on an
		// unsaved file fails.
		if (file.id == -1 && field == UpdateField.FOLDER_NAME) {
			SQLiteDatabase db = this.getWritableDatabase();
			file.folderName = value;
			
			ContentValues values = new ContentValues();
			
			values.put("mp3_path", file.convertedPath);
			values.put("mp3_name", file.displayName);
			values.put("folder", file.folderName);
			
			// Empty Opus path and name are left out so the columns stay NULL rather than holding
			// empty strings.
			if (file.path != null && !file.path.isEmpty()) {
				values.put("file_path", file.path);
			}
			
			if (file.name != null && !file.name.isEmpty()) {
				values.put("opus_name", file.name);
			}
			
			// insert returns -1 on failure, in which case file.id stays -1 and the method returns
			// false.
			long id = db.insert("files", null, values);
			
			if (id != -1) {
				file.id = id;
			}

			if (id > -1) {				
				success = true;
			}
			else {
				success = false;
			}
		}
		else if (file.id == -1) {
			success = false;
		}
		else {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			// The in-memory file is changed before the update runs, so it keeps the new value even
			// if no row is updated.
			switch (field) {
			case MP3_NAME:
				values.put("mp3_name", value);
				file.displayName = value;
				break;
			case OPUS_NAME:
				values.put("opus_name", value);
				file.name = value;
				break;
			case FOLDER_NAME:
				values.put("folder", value);
				file.folderName = value;
				break;
			}
			
			int rows = db.update("files", values, "_id=" + file.id, null);
			
			if (rows > 0) {
				success = true;
			}
			else {
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Method to add or update an instance of the file links.  
	 * If the file exists in the database, then the existing 
	 * record that matches the file path will be retrieved.  
	 * Otherwise, for an Opus file, a new record will be created
	 * and added to the database.
	 * 
	 * @param file Audio file containing the links for the 
	 * record
	 * @param db Database to store the file links, or retrieve
	 * the existing links for the file
	 */
	public void upsertFile(AudioFile file, SQLiteDatabase db) {
		// MP3 files are matched by mp3_path and Opus files by file_path; the two columns key the
		// same row from either side.
		if (!file.isOpus) { // File is an MP3
			String selection = "mp3_path=?";
			String[] selectionArgs = new String[] { file.convertedPath };
			Cursor cursor =	db.query("files", new String[] { "_id", "file_path", 
					"opus_name", "mp3_name", "folder" }, selection, selectionArgs, 
					null, null, null);
					
			// Retrieve all of the name and path values for this MP3 file
			if (cursor.moveToFirst()) {
				// If several rows share the path, the last row read wins, and each row's folder is
				// still reported to the activity.
				while (!cursor.isAfterLast()) {
					file.id = cursor.getLong(cursor.getColumnIndex("_id"));
					file.path = cursor.getString(cursor.getColumnIndex("file_path"));
					file.name = cursor.getString(cursor.getColumnIndex("opus_name"));
					file.displayName = cursor.getString(cursor.getColumnIndex("mp3_name"));
					file.folderName = cursor.getString(cursor.getColumnIndex("folder"));
					
					if (this.context instanceof MainActivity) {
						((MainActivity)this.context).addFolder(file.folderName);
					}
					
					cursor.moveToNext();
				}
			}
			
			// An MP3 with no row is never inserted here; only Opus files create records.
			cursor.close();
		}
		else { // File is an Opus file
			String selection = "file_path=?";
			String[] selectionArgs = new String[] { file.path };
			Cursor cursor =	db.query("files", new String[] { "_id", 
					"opus_name", "mp3_path", "mp3_name", "folder" }, 
					selection, selectionArgs, null, null, null);
			
			// Attempt to retrieve an existing record for this Opus file
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					file.id = cursor.getLong(cursor.getColumnIndex("_id"));
					file.name = cursor.getString(cursor.getColumnIndex("opus_name"));
					file.convertedPath = cursor.getString(cursor.getColumnIndex("mp3_path"));
					file.displayName = cursor.getString(cursor.getColumnIndex("mp3_name"));
					file.folderName = cursor.getString(cursor.getColumnIndex("folder"));
					
					if (this.context instanceof MainActivity) {
						((MainActivity)this.context).addFolder(file.folderName);
					}
					
					cursor.moveToNext();
				}
				
				cursor.close();
			}
			else {
				cursor.close();
				ContentValues values = new ContentValues();
				
				// If no existing record exists for this Opus file,
				// then add a new record to the database
				values.put("file_path", file.path);
				values.put("opus_name", file.name);
				values.put("folder", file.folderName);
				
				// The folder is reported even when it is the default unassigned name held by the
				// new file.
				if (this.context instanceof MainActivity) {
					((MainActivity)this.context).addFolder(file.folderName);
				}
				
				if (file.convertedPath != null && !file.convertedPath.isEmpty()) {
					values.put("mp3_path", file.convertedPath);
				}
				
				if (file.displayName != null && !file.displayName.isEmpty()) {
					values.put("mp3_name", file.displayName);
				}
				
				long id = db.insert("files", null, values);
				
				// On failure the file keeps id -1, which later update methods treat as having no
				// row.
				if (id != -1) {
					file.id = id;
				}
			}
		}
	}
	
	/**
	 * Method to query for file names references by the links table
	 * 
	 * @param folder Folder to query; set to <code>null</code>
	 * to query for all files
	 * @param mp3Mode Flag indicating whether the query returns
	 * fully qualified paths for MP3 files associated with Opus
	 * file names
	 * 
	 * @return Array list containing the file names
	 */
	public ArrayList<AudioFile> queryFiles(String folder, boolean mp3Mode) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		ArrayList<AudioFile> files = new ArrayList<AudioFile>();

		if (folder == null) {
			cursor =	db.query("files", new String[] { "_id", "file_path", 
					"opus_name", "mp3_path", "mp3_name", "folder" }, null, 
					null, null, null, null);
		}
		else {
			cursor =	db.query("files", new String[] { "_id", "file_path", 
					"opus_name", "mp3_path", "mp3_name" }, "folder=?", 
					new String[] { folder }, null, null, null);
		}
		
		// Rows whose chosen path is null, empty or no longer on disk are skipped, so the list can
		// be shorter than the table.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				AudioFile file = null;
				String path = null;
				
				// In MP3 mode the list is built from converted files; otherwise from Opus files.
				// The AudioFile is built from whichever file exists.
				if (mp3Mode) {
					path = cursor.getString(cursor.getColumnIndex("mp3_path"));
					
					if (path != null && !path.isEmpty()) {
						File fileInfo = new File(path);
						
						if (fileInfo != null && fileInfo.exists()) {
							file = new AudioFile(fileInfo, this.context.getResources().getString(R.string.unassigned_text));
							file.convertedPath = path;
							
							file.path = cursor.getString(cursor.getColumnIndex("file_path"));
							file.id = cursor.getLong(cursor.getColumnIndex("_id"));
							file.name = cursor.getString(cursor.getColumnIndex("opus_name"));
							file.displayName = cursor.getString(cursor.getColumnIndex("mp3_name"));
							
							// The folder column is only selected when querying every folder; for a
							// single folder the argument itself is used.
							if (folder == null) {
								file.folderName = cursor.getString(cursor.getColumnIndex("folder"));
								
								if (this.context instanceof MainActivity) {
									((MainActivity)this.context).addFolder(file.folderName);
								}
							}
							else {
								file.folderName = folder;
							}
							
							files.add(file);
						}
					}
				}
				else {
					path = cursor.getString(cursor.getColumnIndex("file_path"));
					
					if (path != null && !path.isEmpty()) {
						File fileInfo = new File(path);
						
						if (fileInfo != null && fileInfo.exists()) {
							file = new AudioFile(fileInfo, this.context.getResources().getString(R.string.unassigned_text));
							file.path = path;
							file.convertedPath = cursor.getString(cursor.getColumnIndex("mp3_path"));
								
							file.id = cursor.getLong(cursor.getColumnIndex("_id"));
							file.name = cursor.getString(cursor.getColumnIndex("opus_name"));
							file.displayName = cursor.getString(cursor.getColumnIndex("mp3_name"));
							
							if (folder == null) {
								file.folderName = cursor.getString(cursor.getColumnIndex("folder"));
								
								if (this.context instanceof MainActivity) {
									((MainActivity)this.context).addFolder(file.folderName);
								}
							}
							else {
								file.folderName = folder;
							}
							
							files.add(file);
						}
					}
				}
				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		return files;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column except _id may be NULL.
		db.execSQL("create table files( _id integer primary key " +
	               "autoincrement, file_path text, opus_name text, mp3_path text, mp3_name text, folder text);");
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(FileDatabase.class.getName(), 
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion + ", which will destroy all old data");
		    // Every stored link and folder assignment is lost on any version change.
		    db.execSQL("DROP TABLE IF EXISTS files");
		    onCreate(db);
	}
}
