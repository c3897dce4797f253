/*
 * Checks the rules the lists rest on without starting the activity. These are the relative date
 * labels, OpusFileFilter's choice of files and folders, and FileDatabase's upsert, updateField and
 * queryFiles. Files are made in a per-test TemporaryFolder, and the database is opened once per
 * test through the same FileDatabase the app uses.
 */
package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The rules the lists rest on: date headers, the Opus scan's filter and the file records.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The helper under test and its writable database, which upsertFile takes as an argument.
     */
    private FileDatabase database;
    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        database = new FileDatabase(RuntimeEnvironment.getApplication());
        db = database.getWritableDatabase();
    }

    /**
     * Now, moved by whole days. Calendar.add carries the change over month and year ends.
     */
    private static Calendar daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar;
    }

    private static String label(int days) {
        return AppUtils.formatRelativeDate(daysFromNow(days).getTime());
    }

    /**
     * The English weekday name, which the Last/Next labels expected below are built from.
     */
    private static String weekday(int days) {
        return daysFromNow(days).getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
    }

    @Test
    public void relativeDateLabels() {
        assertEquals("Today", label(0));
        assertEquals("Yesterday", label(-1));
        assertEquals("Tomorrow", label(1));
        // Days within a week get "Last" or "Next" and the weekday name.
        assertEquals("Last " + weekday(-3), label(-3));
        assertEquals("Next " + weekday(3), label(3));

        Date month = daysFromNow(-30).getTime();
        // Thirty days back can fall in the previous year, for example on the tenth of January.
        // Then the label includes the year.
        boolean sameYear = daysFromNow(-30).get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(new SimpleDateFormat(sameYear ? "EEE, MMM dd" : "EEE, MMM dd, yyyy").format(month), label(-30));
        // 400 days is always another year, so the year is always shown.
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy").format(daysFromNow(-400).getTime()), label(-400));
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy").format(daysFromNow(400).getTime()), label(400));
    }

    @Test
    public void opusFilterTakesOpusFilesAndTheFoldersThatHoldThem() throws Exception {
        File deep = folder.newFolder("a", "b", "c");
        new File(deep, "talk.opus").createNewFile();
        File songs = folder.newFolder("songs");
        new File(songs, "song.mp3").createNewFile();
        File hidden = folder.newFolder(".hidden");
        new File(hidden, "secret.opus").createNewFile();

        OpusFileFilter filter = new OpusFileFilter();
        // The folder "a" is accepted because talk.opus lies three levels below it.
        assertTrue(filter.accept(new File(folder.getRoot(), "a")));
        // A folder holding only an MP3 is rejected, and so is a hidden folder even though it holds
        // an Opus file.
        assertFalse(filter.accept(songs));
        assertFalse(filter.accept(hidden));
        // The extension matches in any case. A bare ".opus" name and a name with no dot are
        // rejected.
        assertTrue(filter.accept(folder.newFile("LOUD.OPUS")));
        assertFalse(filter.accept(folder.newFile(".opus")));
        assertFalse(filter.accept(folder.newFile("opus")));
        assertFalse(filter.accept(folder.newFile("song.ogg")));
        // Built with false, the filter rejects even the folder that directly holds talk.opus.
        assertFalse(new OpusFileFilter(false).accept(deep));
    }

    @Test
    public void upsertMatchesOpusAndMp3FilesToOneRecord() throws Exception {
        File opus = folder.newFile("talk.opus");
        File mp3 = folder.newFile("talk.mp3");

        AudioFile first = new AudioFile(opus, "Unassigned");
        database.upsertFile(first, db);
        // The first upsert inserts the record and sets a positive id on the object.
        assertTrue(first.id > 0);
        AudioFile again = new AudioFile(opus, "Unassigned");
        database.upsertFile(again, db);
        // The same path reuses that record instead of adding another.
        assertEquals(first.id, again.id);

        AudioFile converted = new AudioFile(mp3, "Unassigned");
        database.upsertFile(converted, db);
        // An MP3 is matched only through a record's convertedPath, so on its own it gets -1.
        assertEquals("an MP3 alone makes no record", -1, converted.id);

        first.convertedPath = mp3.getPath();
        first.displayName = "talk.mp3";
        assertTrue(database.updateMp3Entry(first));
        database.upsertFile(converted, db);
        // Once the record points to the MP3, upserting the MP3 finds that record. It also takes
        // the Opus path and name from the record.
        assertEquals(first.id, converted.id);
        assertEquals(opus.getPath(), converted.path);
        assertEquals("talk.opus", converted.name);
    }

    @Test
    public void updateFieldInsertsOnlyForAFolderAndUpdatesExistingRecords() throws Exception {
        File mp3 = folder.newFile("loose.mp3");

        AudioFile unsaved = new AudioFile(mp3, "Unassigned");
        // An unsaved file has no record, so a name update fails. A folder update instead inserts
        // the record and gives it an id.
        assertFalse(database.updateField(unsaved, "x.mp3", FileDatabase.UpdateField.MP3_NAME));
        assertTrue(database.updateField(unsaved, "Work", FileDatabase.UpdateField.FOLDER_NAME));
        assertTrue(unsaved.id > 0);
        // A second folder update moves the same record, leaving Work empty.
        assertTrue(database.updateField(unsaved, "Home", FileDatabase.UpdateField.FOLDER_NAME));
        assertEquals(1, database.queryFiles("Home", true).size());
        assertEquals(0, database.queryFiles("Work", true).size());

        unsaved.id = 999;
        // An id with no record makes even a folder update fail.
        assertFalse(database.updateField(unsaved, "Gone", FileDatabase.UpdateField.FOLDER_NAME));
    }

    @Test
    public void queryFilesSkipsFilesNoLongerOnDisk() throws Exception {
        File kept = folder.newFile("kept.opus");
        File removed = folder.newFile("removed.opus");
        database.upsertFile(new AudioFile(kept, "Unassigned"), db);
        database.upsertFile(new AudioFile(removed, "Unassigned"), db);
        // The record stays in the table while its file is gone from disk.
        removed.delete();

        // A null folder asks for all folders. Either way, the missing file is filtered out.
        assertEquals(1, database.queryFiles(null, false).size());
        assertEquals("kept.opus", database.queryFiles("Unassigned", false).get(0).name);
    }
}
