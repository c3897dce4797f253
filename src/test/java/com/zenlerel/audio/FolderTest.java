/*
 * Moves Opus rows into folders through the move dialog and checks the folder view that groups
 * them. It also checks a MainActivity started for a single folder. The move dialog lists "New
 * folder" first and then the existing folder names. Picking "New folder" opens a second dialog
 * that asks for the name. The second test plays a track in the folder view to show that the next
 * action follows file order.
 */
package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.zenlerel.opus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/**
 * Moving files into folders, the folder view and a folder opened on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    /**
     * Opens the move dialog from the given row of the Opus tab.
     */
    private static AlertDialog openMoveDialog(MainActivity activity, int row) {
        TestSupport.row(activity, 0, row).findViewById(R.id.move_to_button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Picks item 0 ("New folder"), types the name and confirms. It idles the looper so the list
     * refresh posted by the move runs.
     */
    private static void moveToNewFolder(MainActivity activity, int row, String name) {
        shadowOf(openMoveDialog(activity, row)).clickOnItem(0);
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.name_edit_text)).setText(name);
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void movesFilesIntoAFolderAndShowsItsOwnView() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.audio("Recordings/a.opus", now);
        TestSupport.audio("Recordings/b.opus", now - 1000);
        TestSupport.audio("Recordings/c.opus", now - 2000);
        MainActivity activity = TestSupport.start();

        // A name of only spaces is refused, so all three files stay Unassigned.
        moveToNewFolder(activity, 0, "  ");
        assertEquals(3, new FileDatabase(activity).queryFiles("Unassigned", false).size());

        moveToNewFolder(activity, 0, "Work");
        // Row 1 is still b.opus, because moving a.opus does not reorder the list.
        AlertDialog picker = openMoveDialog(activity, 1);
        ListAdapter folders = picker.getListView().getAdapter();
        assertEquals(Arrays.asList("New folder", "Unassigned", "Work"),
                Arrays.asList(folders.getItem(0), folders.getItem(1), folders.getItem(2)));
        // Item 2 is the Work folder made just before.
        shadowOf(picker).clickOnItem(2);
        ShadowLooper.idleMainLooper();

        assertEquals(2, new FileDatabase(activity).queryFiles("Work", false).size());
        // Only rows in a folder show a folder label, and only the first row of the date group
        // shows the Today header.
        assertEquals(Arrays.asList("[Today] [a.opus] [Work]", "[b.opus] [Work]", "[c.opus]"), TestSupport.rows(activity, 0));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_folder_view, 0);
        // The folder view folds Work's two files into one row with a count. The loose c.opus then
        // heads the Today group.
        assertEquals(Arrays.asList("[Work] [2 files]", "[Today] [c.opus]"), TestSupport.rows(activity, 0));

        // Clicking the folder row only records a started intent, so the test launches that intent
        // as a second activity itself.
        TestSupport.row(activity, 0, 0).performClick();
        Intent folderIntent = shadowOf(activity).getNextStartedActivity();
        MainActivity folder = TestSupport.start(folderIntent);
        assertEquals("Work", folder.getFolder());
        assertEquals("Work", folder.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("[Today] [a.opus] [Work]", "[b.opus] [Work]"), TestSupport.rows(folder, 0));

        // Moving a.opus out to Home from inside the Work activity removes its row there.
        moveToNewFolder(folder, 0, "Home");
        assertEquals(Arrays.asList("[Today] [b.opus] [Work]"), TestSupport.rows(folder, 0));
        assertEquals(1, new FileDatabase(activity).queryFiles("Home", false).size());
    }

    @Test
    public void nextInTheFolderViewFollowsTheFileNotItsRowPosition() throws Exception {
        long now = System.currentTimeMillis();
        for (File file : new File[]{TestSupport.audio("Recordings/first.opus", now),
                TestSupport.audio("Recordings/second.opus", now - 1000)}) {
            // Each path gets 3 seconds of media info so the shadow player can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        MainActivity activity = TestSupport.start();
        // Row 1 is second.opus. After the move, the folder view shows the Work row at position 0
        // and first.opus at position 1.
        moveToNewFolder(activity, 1, "Work");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_folder_view, 0);
        assertEquals(Arrays.asList("[Work] [1 files]", "[Today] [first.opus]"), TestSupport.rows(activity, 0));

        TestSupport.row(activity, 0, 1).findViewById(R.id.playStopButton).performClick();
        // first.opus sits at row 1, and no row 2 exists. Next still yields second.opus, which is
        // inside the Work row, so next follows the file list rather than the row position.
        activity.startService(new Intent(activity, PlayerService.class).setAction("com.zenlerel.audio.action.next"));
        TestSupport.runServices();
        assertEquals("second.opus", activity.getTrack(0).name);
    }
}
