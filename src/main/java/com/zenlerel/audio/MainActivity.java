/*
 * Runs the main screen: a pager with two file tabs, one MediaPlayer that the tab rows drive, and a
 * drawer of apps loaded through AppInfo. Playback state is held in player and currentTrack. Play,
 * pause and resume change the AudioFile's playing and paused flags, ask the owning tab to redraw
 * through refreshTab, and send a matching action to PlayerService; stop clears the flags of both
 * the given file and currentTrack, and unless the notification was closed it sends a stop request.
 * Buttons in the notification come back as broadcasts to playerReceiver, which routes them into
 * these same methods. Moving a file writes its new folder to FileDatabase and then updates both
 * tab fragments, which are found by their pager tags.
 */
package com.zenlerel.audio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zenlerel.opus.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The launcher and the hub of the app: two tabs of files (Opus recordings and converted files), the
 * player their rows drive, and a drawer with the list of other apps. With the folder name extra it
 * shows that folder's files only.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). The drawer badge comes back only
     * when more than this has passed since the drawer was last opened.
     */
    private static final long BADGE_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Folder name from the launching intent, or null for all files. It is handed to the pager
     * adapter and to every tab update in moveFile and notifyTrackUpdated.
     */
    private String folder;
    // Filled from the scan threads as the database reports each file's folder.
    private final Set<String> folders = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Mirrors the folder-view menu check, so that onCreateOptionsMenu can restore the check when
     * the menu is inflated again.
     */
    private boolean folderMode;
    private PreferenceStore preferences;
    private View loadingView;
    /**
     * Number of loads still running. The loading view hides only when this count is back to zero,
     * so overlapping loads keep it visible.
     */
    private int loadingCount;
    private DrawerToggle drawerToggle;

    /**
     * At most one MediaPlayer exists at a time, because playTrack and stopTrack both release the
     * old one first.
     */
    private MediaPlayer player;
    /**
     * The file the player belongs to, or null when nothing is loaded. getTrack and the broadcast
     * receiver both rely on the null case.
     */
    private AudioFile currentTrack;
    private final Handler handler = new Handler();
    /**
     * Each run calls updateProgress, which posts this runnable again 500 ms later while the player
     * is playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Status codes from PlayerService's notification buttons.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notification broadcasts that arrive with no track are dropped, so skipTrack and the
            // other calls below never get a null currentTrack from here.
            if (currentTrack == null) {
                return;
            }
            // Status codes map as follows: 1001 resumes, 1002 pauses, 1003 skips forward, 1004
            // skips back, 1005 stops, and 1006 converts. A missing status reads as 0, which
            // matches no case and does nothing.
            switch (intent.getIntExtra("status", 0)) {
                case 1001:
                    resumeTrack(currentTrack);
                    break;
                case 1002:
                    pauseTrack(currentTrack);
                    break;
                case 1003:
                    skipTrack(true);
                    break;
                case 1004:
                    skipTrack(false);
                    break;
                case 1005:
                    // True here because the notification was closed, so stopTrack sends no stop
                    // request back to PlayerService.
                    stopTrack(currentTrack, true);
                    break;
                case 1006:
                    convertTrack(currentTrack);
                    break;
            }
        }
    };

    private final BroadcastReceiver convertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog's title and message are taken unchanged from the broadcast's "converted"
            // and "is_mp3" extras.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(intent.getStringExtra("converted"))
                    .setMessage(intent.getStringExtra("is_mp3"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // Both tabs reload afterwards, so new converted files and the recordings' converted
            // state appear.
            reloadTabs();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = new PreferenceStore(this);
        // The folder is read before the toolbar title and the pager adapter, since both of them
        // use it.
        folder = getIntent().getStringExtra(IntentKeys.folderNameKey);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (folder != null) {
            getSupportActionBar().setTitle(folder);
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Opening the drawer stores the current time as the badge time and hides the badge;
        // loadApps later compares that time against BADGE_INTERVAL.
        drawerToggle = new DrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                preferences.setBadgeTime(System.currentTimeMillis());
                setBadgeVisible(false);
            }
        };
        // The badge starts hidden and is only shown once loadApps has a result.
        drawerToggle.setBadgeVisible(false);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        loadingView = findViewById(R.id.loading_view);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FilesPagerAdapter(getSupportFragmentManager(), this, folder));

        // Both receivers are registered with IntentKeys.broadcastPermission, so broadcasts are
        // delivered only from senders that hold that permission.
        registerReceiver(playerReceiver, new IntentFilter("com.zenlerel.audio.action.player"), IntentKeys.broadcastPermission, null);
        registerReceiver(convertReceiver, new IntentFilter("file_converted"), IntentKeys.broadcastPermission, null);
        loadApps();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The notification stays with its pause button while the app is in the background.
        if (player != null && player.isPlaying()) {
            // Sends stopNeededKey false, where stopTrack sends true; the MediaPlayer itself is
            // left playing.
            startService(new Intent(this, PlayerService.class)
                    .setAction("com.zenlerel.audio.action.stopforeground")
                    .putExtra(IntentKeys.fromActivityKey, true)
                    .putExtra(IntentKeys.stopNeededKey, false));
        }
    }

    @Override
    protected void onDestroy() {
        // The receivers are removed before the stop, then a current track is stopped with
        // notificationClosed false, so PlayerService also gets a stop request.
        unregisterReceiver(playerReceiver);
        unregisterReceiver(convertReceiver);
        if (currentTrack != null) {
            stopTrack(currentTrack, false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_autoplay).setChecked(preferences.isAutoplayEnabled());
        menu.findItem(R.id.action_folder_view).setChecked(folderMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the click first, so the home button opens the drawer instead of
        // falling through to the checkable items.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // A checkable item does not flip itself, so the new state is computed here and applied at
        // the end, for handled items only.
        boolean checked = !item.isChecked();
        if (item.getItemId() == R.id.action_autoplay) {
            preferences.setAutoplayEnabled(checked);
        } else if (item.getItemId() == R.id.action_folder_view) {
            folderMode = checked;
            opusTab().setFolderMode(checked);
            convertedTab().setFolderMode(checked);
        } else {
            return super.onOptionsItemSelected(item);
        }
        item.setChecked(checked);
        return true;
    }

    /**
     * The folder this activity shows, or null for all files.
     */
    public String getFolder() {
        return folder;
    }

    public void addFolder(String name) {
        folders.add(name);
    }

    /**
     * Must be paired with endLoading. For example, begin, begin, end leaves a count of 1, so the
     * view stays visible.
     */
    public void beginLoading() {
        loadingCount++;
        loadingView.setVisibility(View.VISIBLE);
    }

    public void endLoading() {
        // The count is clamped at zero, so an unmatched endLoading cannot make it negative.
        loadingCount = Math.max(0, loadingCount - 1);
        if (loadingCount == 0) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private Fragment tab(int position) {
        // Finds a tab fragment by the tag built from the pager id and the position. It returns
        // null when no fragment carries that tag.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private OpusFilesFragment opusTab() {
        return (OpusFilesFragment) tab(0);
    }

    private FilesFragment convertedTab() {
        return (FilesFragment) tab(1);
    }

    private void refreshTab(AudioFile file) {
        // Opus rows redraw through updateEmptyState and converted rows through refreshViews. A tab
        // that cannot be found is skipped.
        if (file.isOpus && opusTab() != null) {
            opusTab().updateEmptyState();
        } else if (!file.isOpus && convertedTab() != null) {
            convertedTab().refreshViews();
        }
    }

    private void reloadTabs() {
        opusTab().reloadFiles();
        convertedTab().loadFiles(true);
        convertedTab().refreshViews();
    }

    /**
     * The current track when it belongs to the tab (0 Opus files, 1 converted files), else null.
     */
    public AudioFile getTrack(int tab) {
        // For example, while an Opus file plays, getTrack(0) returns it and getTrack(1) returns
        // null, so each tab only marks its own row.
        if (currentTrack != null && currentTrack.isOpus == (tab == 0)) {
            return currentTrack;
        }
        return null;
    }

    private Intent playerIntent(String action, AudioFile file) {
        // Opus files are sent by name and converted files by displayName, together with the
        // folder, id and type for the service.
        return new Intent(this, PlayerService.class)
                .setAction(action)
                .putExtra(IntentKeys.fileNameKey, file.isOpus ? file.name : file.displayName)
                .putExtra(IntentKeys.folderNameKey, file.folderName)
                .putExtra(IntentKeys.idKey, file.id)
                .putExtra(IntentKeys.isOpusKey, file.isOpus);
    }

    public void playTrack(AudioFile file) {
        // The old player is released first. The previous track's row is cleared unless the same
        // file is being played again.
        releasePlayer();
        if (currentTrack != null && currentTrack != file) {
            currentTrack.playing = false;
            refreshTab(currentTrack);
        }
        currentTrack = file;
        file.playing = true;
        file.paused = false;

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // If autoplay's skip started a different file, currentTrack no longer equals
                // completed and the stop is skipped. Otherwise the finished track is stopped.
                AudioFile completed = currentTrack;
                if (preferences.isAutoplayEnabled()) {
                    skipTrack(true);
                }
                if (currentTrack == completed) {
                    stopTrack(completed, false);
                }
            }
        });
        try {
            // Opus recordings play from path and converted files play from convertedPath. prepare
            // runs synchronously before start.
            player.setDataSource(file.isOpus ? file.path : file.convertedPath);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On an IOException the track is stopped, which also sends the stop request, and no
            // startforeground is sent.
            e.printStackTrace();
            stopTrack(file, false);
            return;
        }
        // The notification is requested only after playback has started, and updateProgress then
        // begins the 500 ms update loop.
        startService(playerIntent("com.zenlerel.audio.action.startforeground", file));
        updateProgress();
    }

    private void updateProgress() {
        // Removing any pending update first keeps at most one update queued. When the player is
        // paused or finished, no new update is posted and the loop ends.
        handler.removeCallbacks(progressUpdater);
        if (player != null && currentTrack != null) {
            int duration = player.getDuration();
            int position = player.getCurrentPosition();
            // For example, a position of 30000 with a duration of 120000 gives progress 0.25 and
            // the texts "0:30" and "2:00". A duration of 0 or less gives progress 0.
            currentTrack.progress = duration > 0 ? (float) position / duration : 0;
            currentTrack.positionText = formatTime(position);
            currentTrack.durationText = formatTime(duration);
            refreshTab(currentTrack);
            if (player.isPlaying()) {
                handler.postDelayed(progressUpdater, 500);
            }
        }
    }

    private static String formatTime(int millis) {
        // Minutes are not capped and seconds are padded to two digits, so 125000 ms becomes "2:05"
        // and 3,600,000 ms becomes "60:00".
        return String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60);
    }

    public void pauseTrack(AudioFile file) {
        if (player != null) {
            player.pause();
        }
        // The flag and the notification update are applied even when there is no player, so the
        // row and the notification show paused.
        file.paused = true;
        refreshTab(file);
        startService(playerIntent("com.zenlerel.audio.action.update", file).putExtra(IntentKeys.isPlayingKey, false));
    }

    public void resumeTrack(AudioFile file) {
        if (player != null) {
            player.start();
        }
        file.paused = false;
        // Restarts the progress loop, which had ended while the player was paused.
        updateProgress();
        startService(playerIntent("com.zenlerel.audio.action.update", file).putExtra(IntentKeys.isPlayingKey, true));
    }

    public void seekTrack(AudioFile file) {
        if (player != null) {
            // Seeks to the fraction the caller put in file.progress, so 0.5 of a 120000 ms track
            // seeks to 60000 ms.
            player.seekTo((int) (file.progress * player.getDuration()));
            updateProgress();
        }
    }

    /**
     * Stops playback. notificationClosed is true when the player notification itself was closed,
     * which then needs no stop request.
     */
    public void stopTrack(AudioFile file, boolean notificationClosed) {
        // Both the given file and currentTrack are cleared, since they can differ. Setting
        // currentTrack to null makes getTrack return null for both tabs.
        releasePlayer();
        file.playing = false;
        file.paused = false;
        if (currentTrack != null) {
            currentTrack.playing = false;
            currentTrack.paused = false;
            refreshTab(currentTrack);
            currentTrack = null;
        }
        if (!notificationClosed) {
            startService(new Intent(this, PlayerService.class)
                    .setAction("com.zenlerel.audio.action.stopforeground")
                    .putExtra(IntentKeys.fromActivityKey, true)
                    .putExtra(IntentKeys.stopNeededKey, true));
        }
    }

    private void releasePlayer() {
        // The pending update is cancelled before the release, so progressUpdater never reads a
        // released player.
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Plays the next or previous file of the current track's tab.
     */
    private void skipTrack(boolean next) {
        // Needs a non-null currentTrack. The tab that owns the track picks the next or previous
        // file to play.
        if (currentTrack.isOpus) {
            if (next) {
                opusTab().playNext(currentTrack);
            } else {
                opusTab().playPrevious(currentTrack);
            }
        } else if (next) {
            convertedTab().playNext(currentTrack);
        } else {
            convertedTab().playPrevious(currentTrack);
        }
    }

    public void convertTrack(AudioFile file) {
        // ConvertService receives the id, the name, the path, and the displayName as the MP3 name.
        startService(new Intent(this, ConvertService.class)
                .putExtra("id", file.id)
                .putExtra("name", file.name)
                .putExtra("path", file.path)
                .putExtra("mp3_name", file.displayName));
    }

    public void showMoveDialog(final AudioFile file) {
        // The picker is built from the shared folders set and the file's current folder. Choosing
        // row 0 asks for a new name, and any other row moves the file to that row's label.
        final FolderPickerAdapter picker = new FolderPickerAdapter(this, folders, file.folderName);
        new AlertDialog.Builder(this)
                .setTitle(R.string.move_title)
                .setAdapter(picker, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            askFolderName(file);
                        } else {
                            moveFile(file, picker.getLabel(which));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    private void askFolderName(final AudioFile file) {
        final View view = getLayoutInflater().inflate(R.layout.layout_alert_dialog, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.new_folder_text)
                .setView(view)
                .setPositiveButton(R.string.move_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, and blank input moves nothing.
                        String name = ((EditText) view.findViewById(R.id.name_edit_text)).getText().toString().trim();
                        if (!name.isEmpty()) {
                            moveFile(file, name);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    private void moveFile(AudioFile file, String name) {
        // Moving to the same folder does nothing. Otherwise the database is written first, and the
        // name joins folders so later pickers offer it.
        if (name.equals(file.folderName)) {
            return;
        }
        new FileDatabase(this).updateField(file, name, FileDatabase.UpdateField.FOLDER_NAME);
        folders.add(name);

        OpusFilesFragment opus = opusTab();
        FilesFragment converted = convertedTab();
        // Both tabs update the file's row before the folder-view removal and the redraw below.
        opus.updateFile(file, folder);
        converted.updateFile(file, folder);
        // In a folder's own view the moved file leaves the list.
        if (folder != null) {
            opus.removeMovedFile(file, folder);
            converted.removeFileIfChanged(file, folder);
        }
        opus.refreshList();
        converted.redrawAdapter();
    }

    public void launchFolder(String name) {
        // Opens another MainActivity limited to that folder. Its title shows the folder name.
        startActivity(new Intent(this, MainActivity.class).putExtra(IntentKeys.folderNameKey, name));
    }

    /**
     * Called after the adapter deleted the file and stopped its playback.
     */
    public void showDeleteDialog(AudioFile file) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_confirmation_title)
                .setMessage(R.string.deleted_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Reloads both tabs so the deleted file's row is gone.
        reloadTabs();
    }

    public void shareTrack(AudioFile file) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file.isOpus ? file.path : file.convertedPath)));
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }

    /**
     * After a converted file is renamed, its recording's row in the Opus tab takes the new name.
     */
    public void notifyTrackUpdated(AudioFile file) {
        opusTab().updateFile(file, folder);
    }

    /**
     * On success the no-internet text hides and both drawer lists get adapters. On failure only
     * the text is shown, and the lists keep no adapter.
     */
    private void loadApps() {
        final View noInternet = findViewById(R.id.no_internet_text);
        final RecyclerView appList = findViewById(R.id.app_list);
        final RecyclerView dependingList = findViewById(R.id.depending_list);
        appList.setLayoutManager(new LinearLayoutManager(this));
        dependingList.setLayoutManager(new LinearLayoutManager(this));

        AppInfo.loadApps(this, new AppInfo.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<AppInfo> list, AppInfo depending) {
                noInternet.setVisibility(View.GONE);
                appList.setAdapter(new AppListAdapter(MainActivity.this, list));
                // The depending list holds an empty list when there is no depending app, and one
                // row otherwise.
                dependingList.setAdapter(new AppListAdapter(MainActivity.this, depending == null
                        ? Collections.<AppInfo>emptyList() : Collections.singletonList(depending)));
                // The badge shows only when there is at least one app and more than a day has
                // passed since the drawer was opened. For example, 25 hours ago shows it and 2
                // hours ago does not.
                drawerToggle.setBadgeVisible((!list.isEmpty() || depending != null)
                        && System.currentTimeMillis() - preferences.getBadgeTime() > BADGE_INTERVAL);
            }

            @Override
            public void onFailure() {
                noInternet.setVisibility(View.VISIBLE);
            }
        });
    }
}
