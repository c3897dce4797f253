/*
 * Drives the row buttons of a started MainActivity against real audio files: renaming a converted
 * file, deleting an Opus file through a confirmation, and sharing through a chooser. Each test
 * checks the disk, the FileDatabase records and the row texts together, because an action has to
 * reach all three.
 */
package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlerel.opus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Rename a converted file, delete a file, share a file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    private MainActivity activity;
    private File opus;
    private File mp3;

    @Before
    public void setUp() throws Exception {
        // Both files get the same time, and other.mp3 gets one second less, so talk.mp3 is row 0
        // of the converted tab.
        long now = System.currentTimeMillis();
        opus = TestSupport.audio("Recordings/talk.opus", now);
        // talk.mp3 shares its base name with talk.opus, so the scan links it to the Opus record as
        // that record's converted file. The rename test's check of the Opus row rests on this
        // link.
        mp3 = TestSupport.audio("Opus-LW/WAVE/talk.mp3", now);
        TestSupport.audio("Opus-LW/WAVE/other.mp3", now - 1000);
        // The activity starts only after the files exist, so its first scan finds them.
        activity = TestSupport.start();
    }

    /**
     * Clicks rename on row 0 of the converted tab and checks that the dialog is prefilled with the
     * name without its extension. It then types the new name and confirms. The dialog is returned
     * so the caller can see whether it stayed open.
     */
    private AlertDialog rename(String name) {
        TestSupport.row(activity, 1, 0).findViewById(R.id.rename_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.name_edit_text);
        assertEquals("talk", edit.getText().toString());
        edit.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void renamesAConvertedFileUnlessTheNameIsTaken() throws Exception {
        // "other" would become other.mp3, which already exists, so the dialog stays open, a
        // file_exists toast shows and talk.mp3 is untouched.
        AlertDialog refused = rename("other");
        assertTrue(refused.isShowing());
        assertEquals(activity.getString(R.string.file_exists),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertTrue(mp3.exists());

        // After the refusal, row 0 is still talk.mp3. The new name keeps the .mp3 extension.
        rename("renamed");
        File renamed = new File(mp3.getParentFile(), "renamed.mp3");
        assertTrue(renamed.exists());
        assertFalse(mp3.exists());
        AudioFile record = new FileDatabase(activity).queryFiles("Unassigned", false).get(0);
        assertEquals("renamed.mp3", record.displayName);
        assertEquals(renamed.getPath(), record.convertedPath);
        assertEquals(Arrays.asList("[renamed.mp3]", "[other.mp3]"), TestSupport.rows(activity, 1));
        // The Opus tab's row holds the same record, so its display name and converted path follow
        // the rename.
        AudioFile opusRow = (AudioFile) TestSupport.list(activity, 0).getAdapter().getItem(0);
        assertEquals("renamed.mp3", opusRow.displayName);
        assertEquals(renamed.getPath(), opusRow.convertedPath);
    }

    @Test
    public void deletesAFileAfterConfirmation() throws Exception {
        TestSupport.row(activity, 0, 0).findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // In this dialog the positive button keeps the file.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("no keeps the file", opus.exists());

        TestSupport.row(activity, 0, 0).findViewById(R.id.delete_button).performClick();
        confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the one that deletes.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(opus.exists());
        assertEquals(activity.getString(R.string.deleted_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The list refreshes off the main thread, so the test polls the rows until the Opus tab is
        // empty.
        TestSupport.waitFor(() -> TestSupport.rows(activity, 0).isEmpty());
        assertEquals(0, new FileDatabase(activity).queryFiles(null, false).size());
        // Deleting the Opus file leaves its converted MP3 in place.
        assertEquals(Arrays.asList("[talk.mp3]", "[other.mp3]"), TestSupport.rows(activity, 1));
    }

    @Test
    public void sharesTheFileThroughAChooser() throws Exception {
        // Sharing wraps an ACTION_SEND intent, with the file's Uri as the stream, inside a
        // chooser.
        TestSupport.row(activity, 1, 0).findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(mp3), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
