/*
 * Starts MainActivity on the files in external storage and checks the two tabs. The Opus tab lists
 * Opus files newest first under date headers, and the converted tab lists the audio in the
 * Opus-LW/WAVE folder. Each tab shows its empty message when it has no rows.
 */
package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zenlerel.opus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The start, the Opus files tab and the converted files tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final long SECOND = 1000L;

    /**
     * The empty message is a sibling of the list inside the tab fragment's view.
     */
    private static TextView emptyView(MainActivity activity, int tab) {
        return (TextView) ((View) TestSupport.list(activity, tab).getParent()).findViewById(R.id.empty_text_view);
    }

    @Test
    public void startsWithBothTabsAndTheirEmptyMessages() throws Exception {
        MainActivity activity = TestSupport.start();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals("Opus files", pager.getAdapter().getPageTitle(0));
        assertEquals("Converted", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, emptyView(activity, 0).getVisibility());
        assertEquals(activity.getString(R.string.no_opus_files_message), emptyView(activity, 0).getText());
        assertEquals(View.VISIBLE, emptyView(activity, 1).getVisibility());
        assertEquals(activity.getString(R.string.no_converted_files_message), emptyView(activity, 1).getText());
    }

    @Test
    public void listsOpusFilesNewestFirstUnderDateHeaders() throws Exception {
        long now = System.currentTimeMillis();
        // newest.opus sits two folders deep, so the scan must recurse. first.mp3 in the WAVE
        // folder matches first.opus and labels it Converted. Music/song.mp3 is not an Opus file
        // and is not listed.
        TestSupport.audio("Recordings/older.opus", now - 3 * 24 * 3600 * SECOND);
        TestSupport.audio("Recordings/first.opus", now - SECOND);
        TestSupport.audio("Music/Sub/newest.opus", now);
        TestSupport.audio("Opus-LW/WAVE/first.mp3", now);
        TestSupport.audio("Music/song.mp3", now);

        MainActivity activity = TestSupport.start();

        List<String> rows = TestSupport.rows(activity, 0);
        assertEquals(3, rows.size());
        // The older header comes from the same formatter, so the test holds whatever weekday it
        // falls on.
        String older = AppUtils.formatRelativeDate(new java.util.Date(now - 3 * 24 * 3600 * SECOND));
        assertEquals(Arrays.asList("[Today] [newest.opus]", "[first.opus] [Converted]",
                "[" + older + "] [older.opus]"), rows);
        assertEquals(View.GONE, emptyView(activity, 0).getVisibility());

        List<AudioFile> records = new FileDatabase(activity).queryFiles(null, false);
        assertEquals(3, records.size());
        for (AudioFile record : records) {
            // Every scanned file gets a saved record in Unassigned.
            assertEquals("Unassigned", record.folderName);
            assertTrue(record.id > 0);
        }
    }

    @Test
    public void listsConvertedFilesOfTheWaveFolder() throws Exception {
        long now = System.currentTimeMillis();
        // The converted tab includes the Old subfolder and .wav files. It leaves out the text file
        // and MP3s outside the WAVE folder.
        TestSupport.audio("Opus-LW/WAVE/talk.mp3", now - SECOND);
        TestSupport.audio("Opus-LW/WAVE/Old/note.wav", now);
        TestSupport.storage("Opus-LW/WAVE/notes.txt").createNewFile();
        TestSupport.audio("Recordings/elsewhere.mp3", now);

        MainActivity activity = TestSupport.start();

        // note.wav is newer, so it comes first.
        assertEquals(Arrays.asList("[note.wav]", "[talk.mp3]"), TestSupport.rows(activity, 1));
        assertEquals(View.GONE, emptyView(activity, 1).getVisibility());
        assertEquals(View.VISIBLE, emptyView(activity, 0).getVisibility());
    }
}
