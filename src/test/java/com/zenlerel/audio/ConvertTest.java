/*
 * Each test places audio files through TestSupport, starts MainActivity, clicks convert on
 * Opus-tab rows, runs the queued services, and waits for the latest alert dialog. The checks cover
 * the dialog title and message, the notification text, the files in Opus-LW/WAVE, and the records
 * in FileDatabase. Success, a file that cannot be decoded, and a WAVE folder that cannot be
 * created are each tested separately.
 */
package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.zenlerel.opus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opus files converted to MP3 through ConvertService, the Opus decoder and FFmpeg
 * replacements, one queue at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    private static final long SECOND = 1000L;

    /**
     * Clicks convert on rows 0 to count−1 of the Opus tab, so all the files join one queue before
     * the services run.
     */
    private static AlertDialog convertRows(MainActivity activity, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            TestSupport.row(activity, 0, i).findViewById(R.id.convert_button).performClick();
        }
        TestSupport.runServices();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void convertsAQueueOfOpusFilesToMp3() throws Exception {
        long now = System.currentTimeMillis();
        // The times are one second apart to fix the row order newest first, so meeting.opus is row
        // 0 and carries the Today header.
        TestSupport.audio("Recordings/meeting.opus", now);
        TestSupport.audio("Recordings/lecture.opus", now - SECOND);
        TestSupport.audio("Opus-LW/WAVE/take.wav", now - 2 * SECOND);
        MainActivity activity = TestSupport.start();
        assertEquals(Arrays.asList("[take.wav]"), TestSupport.rows(activity, 1));

        List<Runnable> background = new ArrayList<>();
        // AsyncTask bodies are collected instead of run, so the test can run them later and check
        // the rows only change on the UI thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AlertDialog dialog = convertRows(activity, 2);
        assertEquals("2 files converted to MP3", message(dialog));
        List<String> opusRows = Arrays.asList("[Today] [meeting.opus]", "[lecture.opus]");
        assertEquals(opusRows, TestSupport.rows(activity, 0));
        background.forEach(Runnable::run);
        assertEquals("the reload changes the list on the UI thread only", opusRows, TestSupport.rows(activity, 0));
        // Restores the normal executor before the remaining checks.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(activity.getString(R.string.converted_alert_title), shadowTitle(dialog));
        // The notification with id 101 carries the same summary text as the dialog.
        Notification result = org.robolectric.Shadows.shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("2 files converted to MP3", result.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The WAVE folder is taken as the parent of a child path that does not exist.
        File wave = TestSupport.storage("Opus-LW/WAVE/x").getParentFile();
        assertEquals(Arrays.asList("lecture.mp3", "meeting.mp3", "take.wav"), sorted(wave.list()));
        List<String> converted = new ArrayList<>();
        // Every record that queryFiles(null, true) returns must point its convertedPath at the
        // WAVE file named by its displayName.
        for (AudioFile record : new FileDatabase(activity).queryFiles(null, true)) {
            assertEquals(new File(wave, record.displayName).getPath(), record.convertedPath);
            converted.add(record.displayName);
        }
        assertEquals(Arrays.asList("lecture.mp3", "meeting.mp3"), sorted(converted.toArray(new String[0])));

        // Waits until the converted tab shows all three files, then compares them sorted, since
        // their order is not checked.
        TestSupport.waitFor(() -> TestSupport.rows(activity, 1).size() == 3);
        assertEquals(Arrays.asList("[lecture.mp3]", "[meeting.mp3]", "[take.wav]"),
                sorted(TestSupport.rows(activity, 1).toArray(new String[0])));
        // Each converted recording's row now also shows the Converted marker.
        assertEquals(Arrays.asList("[Today] [meeting.opus] [Converted]", "[lecture.opus] [Converted]"),
                TestSupport.rows(activity, 0));
    }

    @Test
    public void aFileThatIsNotOpusCountsAsFailed() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.audio("Recordings/good.opus", now);
        // A text file with an .opus name, one second older so it becomes row 1.
        File broken = TestSupport.storage("Recordings/broken.opus");
        Files.write(broken.toPath(), "not audio".getBytes());
        broken.setLastModified(now - SECOND);
        MainActivity activity = TestSupport.start();

        AlertDialog dialog = convertRows(activity, 2);
        assertEquals(activity.getString(R.string.title_completed), shadowTitle(dialog));
        // With one success and one failure the dialog takes the completed title, unlike the
        // converted title of the all-success test.
        assertEquals("1 file converted to MP3, 1 file failed", message(dialog));
        File wave = TestSupport.storage("Opus-LW/WAVE/x").getParentFile();
        assertEquals(Arrays.asList("good.mp3"), sorted(wave.list()));
        // The failed file leaves no broken.wav behind, and the good MP3 is not empty.
        assertFalse(new File(wave, "broken.wav").exists());
        assertTrue(new File(wave, "good.mp3").length() > 0);
    }

    @Test
    public void aWaveFolderThatCannotBeMadeFailsTheFileAndEndsTheQueue() throws Exception {
        TestSupport.audio("Recordings/talk.opus", System.currentTimeMillis());
        // A regular file named Opus-LW blocks the WAVE folder from being created, so the only
        // queued file fails.
        Files.write(TestSupport.storage("Opus-LW").toPath(), "a file, not a folder".getBytes());
        MainActivity activity = TestSupport.start();

        AlertDialog dialog = convertRows(activity, 1);
        assertEquals("1 file failed", message(dialog));
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    private static List<String> sorted(String[] names) {
        // Copies the names before sorting, so the caller's array is left in its order.
        List<String> list = new ArrayList<>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }
}
