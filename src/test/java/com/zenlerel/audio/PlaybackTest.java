/*
 * Plays files from a row's buttons and from the player actions that PlayerService receives. It
 * checks the track state that MainActivity exposes per tab, the row's player controls and the
 * notification. setUp dates two recordings one second apart and a third three days earlier, which
 * puts the third in a different date group. Service intents reach PlayerService only when
 * runServices is called, so each button press that starts the service is followed by that call.
 */
package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlerel.opus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Playback from the rows and from the player notification, and autoplay.
 * ShadowMediaPlayer plays the part of the device's decoder, for 3 seconds a file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * One second in the milliseconds that file times and looper steps use.
     */
    private static final long SECOND = 1000L;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        long now = System.currentTimeMillis();
        File[] files = {
                TestSupport.audio("Recordings/first.opus", now),
                TestSupport.audio("Recordings/second.opus", now - SECOND),
                TestSupport.audio("Recordings/old.opus", now - 3 * 24 * 3600 * SECOND)};
        for (File file : files) {
            // Registers a 3000 ms duration for each path, without which the shadow player cannot
            // prepare the file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        activity = TestSupport.start();
    }

    /**
     * Sends the action to PlayerService as a notification button would, then delivers it.
     */
    private void playerButton(String action) throws Exception {
        activity.startService(new Intent(activity, PlayerService.class).setAction(action));
        TestSupport.runServices();
    }

    @Test
    public void playPauseResumeAndStopFromTheRow() throws Exception {
        TestSupport.row(activity, 0, 0).findViewById(R.id.playStopButton).performClick();
        TestSupport.runServices();
        AudioFile track = activity.getTrack(0);
        assertEquals("first.opus", track.name);
        // Only tab 0 has a track, so tab 1's is null.
        assertNull(activity.getTrack(1));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 102 is posted while a track plays.
        assertNotNull(shadowOf(notifications).getNotification(102));

        // After 1500 of 3000 ms, progress is about 0.5. The seek bar holds (int)(progress*100),
        // and the position text shows "0:01" because 1.5 s is cut down to whole seconds.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        View row = TestSupport.row(activity, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.player_lyt).getVisibility());
        assertTrue(track.progress >= 0.33f);
        assertEquals((int) (track.progress * 100), ((SeekBar) row.findViewById(R.id.musicSeekBar)).getProgress());
        assertEquals("0:01", ((TextView) row.findViewById(R.id.musicCurrentLoc)).getText().toString());
        assertEquals("0:03", ((TextView) row.findViewById(R.id.musicDuration)).getText().toString());

        row.findViewById(R.id.playPauseButton).performClick();
        assertTrue(track.paused);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // While paused, a further second must leave progress within 0.01 of this value.
        float pausedAt = track.progress;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(pausedAt, track.progress, 0.01f);
        // The row is fetched again because the list may have rebound its views since the pause.
        TestSupport.row(activity, 0, 0).findViewById(R.id.playPauseButton).performClick();
        assertFalse(track.paused);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(track.progress > pausedAt);

        // A second press of the same button stops playback and clears notification 102.
        TestSupport.row(activity, 0, 0).findViewById(R.id.playStopButton).performClick();
        TestSupport.runServices();
        assertNull(activity.getTrack(0));
        assertFalse(track.playing);
        assertNull(shadowOf(notifications).getNotification(102));
    }

    @Test
    public void notificationButtonsStepWithinTheDateGroup() throws Exception {
        TestSupport.row(activity, 0, 0).findViewById(R.id.playStopButton).performClick();
        TestSupport.runServices();

        playerButton("com.zenlerel.audio.action.next");
        assertEquals("second.opus", activity.getTrack(0).name);
        // The next file after second.opus is old.opus, which is in another date group, so next
        // stays on second.opus.
        playerButton("com.zenlerel.audio.action.next");
        assertEquals("the older recording is in another date group", "second.opus", activity.getTrack(0).name);
        playerButton("com.zenlerel.audio.action.prev");
        assertEquals("first.opus", activity.getTrack(0).name);

        // The play action toggles pause and resume.
        playerButton("com.zenlerel.audio.action.play");
        assertTrue(activity.getTrack(0).paused);
        playerButton("com.zenlerel.audio.action.play");
        assertFalse(activity.getTrack(0).paused);

        playerButton("com.zenlerel.audio.action.stopforeground");
        assertNull(activity.getTrack(0));
    }

    @Test
    public void autoplayPlaysTheNextFileUntilTurnedOff() throws Exception {
        TestSupport.row(activity, 0, 0).findViewById(R.id.playStopButton).performClick();
        // 3100 ms passes the 3000 ms end of first.opus, and autoplay starts second.opus.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals("second.opus", activity.getTrack(0).name);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Autoplay is checked by default. Tapping it turns the setting off in PreferenceStore.
        assertTrue(toolbar.getMenu().findItem(R.id.action_autoplay).isChecked());
        toolbar.getMenu().performIdentifierAction(R.id.action_autoplay, 0);
        assertFalse(new PreferenceStore(RuntimeEnvironment.getApplication()).isAutoplayEnabled());

        // Once second.opus ends with autoplay off, no track is left.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertNull(activity.getTrack(0));
    }
}
