/*
 * Keeps a custom player notification and relays its buttons as broadcasts, while playing no audio
 * itself. A startforeground command stores the track title, folder, file id and Opus flag, then
 * builds the notification. Update commands change those fields and redraw the existing
 * notification in place. Prev, play, convert and next commands come from the notification's own
 * buttons, and each sends one status code. A stopforeground command cancels or keeps the
 * notification depending on its extras. isPlaying only decides which play icon is shown and which
 * code the play button sends.
 */
package com.zenlerel.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.zenlerel.opus.R;

/**
 * Shows the player notification (id 102) and turns its button taps into status broadcasts on
 * com.zenlerel.audio.action.player.
 */
public class PlayerService extends Service {
    private final String tag = "NotificationService";
    private NotificationManager notificationManager;
    /**
     * Picks both the play button's icon and the code it sends: true sends 1002, false sends 1001.
     */
    boolean isPlaying = false;
    /**
     * The last built notification, kept so update and stopforeground can change its views and post
     * it again; null until the first startforeground.
     */
    Notification notification;
    String trackTitle = "Song Title";
    String folderName = "Unassigned";
    long fileId = -1;
    /**
     * Shows or hides the convert button, sets the "Opus File" or "Mp3 File" label, and is sent
     * with every status broadcast along with fileId (-1 when unknown).
     */
    boolean isOpusFile = true;

    /**
     * Status codes sent: 1001 or 1002 for play toggle (by current state), 1003 next, 1004
     * previous, 1005 closed from the notification, 1006 convert.
     */
    private void notifyConvertRequested() {
        broadcastStatus(1006);
    }

    private void notifyPrevious() {
        broadcastStatus(1004);
    }

    private void notifyPlayToggled() {
        broadcastStatus(isPlaying ? 1002 : 1001);
    }

    private void notifyNext() {
        broadcastStatus(1003);
    }

    private void showNotification() {
        // Set to playing before building, because the play button is drawn with the pause icon
        // below.
        isPlaying = true;
        RemoteViews statusView        = new RemoteViews(getPackageName(), R.layout.status_bar);
        RemoteViews bigStatusView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        // The collapsed and expanded layouts get identical art, click targets, play icon and
        // convert visibility; only the expanded one shows the text fields.
        statusView.setImageViewBitmap(R.id.status_bar_album_art, IntentKeys.loadLauncherIcon(this));
        bigStatusView.setImageViewBitmap(R.id.status_bar_album_art, IntentKeys.loadLauncherIcon(this));

        // Activity intent
        Intent showMainIntent = new Intent(this, MainActivity.class);
        showMainIntent.setAction("com.zenlerel.audio.action.main");
        // All these PendingIntents use request code 0 and flags 0. They stay distinct because
        // their actions differ, and PendingIntent matching compares the intent's action.
        PendingIntent pendingShowMain = PendingIntent.getActivity(this, 0, showMainIntent, 0);
        // Prev intent
        Intent prevIntent = new Intent(this, PlayerService.class);
        prevIntent.setAction("com.zenlerel.audio.action.prev");
        PendingIntent pendingPrev = PendingIntent.getService(this, 0, prevIntent, 0);

        // Play intent
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("com.zenlerel.audio.action.play");
        PendingIntent pendingPlay = PendingIntent.getService(this, 0, playIntent, 0);

        // Convert intent
        Intent convertIntent = new Intent(this, PlayerService.class);
        convertIntent.setAction("com.zenlerel.audio.action.convert");
        PendingIntent pendingConvert = PendingIntent.getService(this, 0, convertIntent, 0);

        // Next intent
        Intent nextIntent = new Intent(this, PlayerService.class);
        nextIntent.setAction("com.zenlerel.audio.action.next");
        PendingIntent pendingNext = PendingIntent.getService(this, 0, nextIntent, 0);

        // Stop intent
        Intent stopNotificationIntent = new Intent(this, PlayerService.class);
        stopNotificationIntent.setAction("com.zenlerel.audio.action.stopforeground");
        PendingIntent pendingStopNotification = PendingIntent.getService(this, 0, stopNotificationIntent, 0);

        statusView.setOnClickPendingIntent(R.id.status_bar_play, pendingPlay);
        bigStatusView.setOnClickPendingIntent(R.id.status_bar_play, pendingPlay);

        statusView.setOnClickPendingIntent(R.id.status_bar_convert, pendingConvert);
        bigStatusView.setOnClickPendingIntent(R.id.status_bar_convert, pendingConvert);

        statusView.setOnClickPendingIntent(R.id.status_bar_next, pendingNext);
        bigStatusView.setOnClickPendingIntent(R.id.status_bar_next, pendingNext);

        statusView.setOnClickPendingIntent(R.id.status_bar_prev, pendingPrev);
        bigStatusView.setOnClickPendingIntent(R.id.status_bar_prev, pendingPrev);

        statusView.setOnClickPendingIntent(R.id.status_bar_collapse, pendingStopNotification);
        bigStatusView.setOnClickPendingIntent(R.id.status_bar_collapse, pendingStopNotification);

        statusView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
        bigStatusView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);

        if (isOpusFile) {
            statusView.setViewVisibility(R.id.status_bar_convert, View.VISIBLE);
            bigStatusView.setViewVisibility(R.id.status_bar_convert, View.VISIBLE);
        } else {
            statusView.setViewVisibility(R.id.status_bar_convert, View.GONE);
            bigStatusView.setViewVisibility(R.id.status_bar_convert, View.GONE);
        }

        bigStatusView.setTextViewText(R.id.status_bar_track_name, trackTitle);
        bigStatusView.setTextViewText(R.id.status_bar_artist_name, folderName);
        bigStatusView.setTextViewText(R.id.status_bar_album_name, isOpusFile ? "Opus File" : "Mp3 File");

        // A fresh notification is built on each call with the custom views. FLAG_ONGOING_EVENT
        // keeps it from being swiped away, and tapping its body opens MainActivity with the main
        // action.
        notification = new Notification.Builder(this).build();
        notification.contentView = statusView;
        notification.bigContentView = bigStatusView;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.ic_player;
        notification.contentIntent = pendingShowMain;
        notificationManager.notify(102, notification);
    }

    public void broadcastStatus(int status) {
        Intent intent = new Intent();
        intent.setAction("com.zenlerel.audio.action.player");
        intent.putExtra("status", status);
        // Every status carries the current Opus flag and file id, so the receiver gets the file
        // the button acts on.
        intent.putExtra(IntentKeys.isOpusKey, isOpusFile);
        intent.putExtra(IntentKeys.idKey, fileId);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched on every command, so it is set before any branch uses it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Start foreground action
        if (intent.getAction().equals("com.zenlerel.audio.action.startforeground")) {
            // Update notification info
            trackTitle = intent.getStringExtra(IntentKeys.fileNameKey);
            if (trackTitle == null) {
                trackTitle = "";
            }
            folderName = intent.getStringExtra(IntentKeys.folderNameKey);
            if (folderName == null) {
                folderName = "";
            }
            fileId = intent.getLongExtra(IntentKeys.idKey, -1);
            isOpusFile = intent.getBooleanExtra(IntentKeys.isOpusKey, true);
            showNotification();
        } else if (intent.getAction().equals("com.zenlerel.audio.action.prev")) { // Prev action
            notifyPrevious();
        } else if (intent.getAction().equals("com.zenlerel.audio.action.play")) { // Play action
            notifyPlayToggled();
        } else if (intent.getAction().equals("com.zenlerel.audio.action.convert")) { // Convert action
            notifyConvertRequested();
        } else if(intent.getAction().equals("com.zenlerel.audio.action.update")) { // Update action
            if (intent != null) {
                // This local value is copied to the field only when a notification exists. Before
                // the first startforeground, the track fields still change but the play state does
                // not.
                boolean isPlaying = intent.getBooleanExtra(IntentKeys.isPlayingKey, false);
                trackTitle = intent.getStringExtra(IntentKeys.fileNameKey);
                if (trackTitle == null) {
                    trackTitle = "";
                }
                folderName = intent.getStringExtra(IntentKeys.folderNameKey);
                if (folderName == null) {
                    folderName = "";
                }
                fileId = intent.getLongExtra(IntentKeys.idKey, -1);
                isOpusFile = intent.getBooleanExtra(IntentKeys.isOpusKey, true);

                if (notification != null) {
                    this.isPlaying = isPlaying;
                    // The existing RemoteViews are changed in place and the same object is posted
                    // again under 102, so the button targets set in showNotification stay as they
                    // were.
                    notification.bigContentView.setImageViewResource(R.id.status_bar_play, isPlaying ?
                            R.drawable.apollo_holo_dark_pause : R.drawable.apollo_holo_dark_play);
                    notification.contentView.setImageViewResource(R.id.status_bar_play, isPlaying ?
                            R.drawable.apollo_holo_dark_pause : R.drawable.apollo_holo_dark_play);
                    notification.bigContentView.setTextViewText(R.id.status_bar_track_name, trackTitle);
                    notification.bigContentView.setTextViewText(R.id.status_bar_artist_name, folderName);
                    notification.bigContentView.setTextViewText(R.id.status_bar_album_name, isOpusFile ? "Opus File" : "Mp3 File");
                    if (isOpusFile) {
                        notification.bigContentView.setViewVisibility(R.id.status_bar_convert, View.VISIBLE);
                        notification.contentView.setViewVisibility(R.id.status_bar_convert, View.VISIBLE);
                    } else {
                        notification.bigContentView.setViewVisibility(R.id.status_bar_convert, View.GONE);
                        notification.contentView.setViewVisibility(R.id.status_bar_convert, View.GONE);
                    }
                    notificationManager.notify(102, notification);
                }
            }
        } else if (intent.getAction().equals("com.zenlerel.audio.action.next")) { // Next action
            notifyNext();
        } else if (intent.getAction().equals("com.zenlerel.audio.action.stopforeground")) {
            // Defaults apply when extras are missing: fromActivity false and stopNeeded true. The
            // notification's collapse button sends no extras, so it always takes the first branch
            // below.
            boolean fromActivity = false;
            boolean stopNeeded = true;
            if (intent != null) {
                fromActivity = intent.getBooleanExtra(IntentKeys.fromActivityKey, false);
                stopNeeded = intent.getBooleanExtra(IntentKeys.stopNeededKey, true);
            }

            // From the notification: remove it, mark it stopped and broadcast 1005. From an
            // activity with stopNeeded: remove it without broadcasting. From an activity without
            // stopNeeded: keep it and show the pause icon again.
            if (!fromActivity) { // Close foreground action
                notificationManager.cancel(102);
                isPlaying = false;
                broadcastStatus(1005);
            } else if (stopNeeded) { // End music and go background
                notificationManager.cancel(102);
                isPlaying = false;
            } else {
                isPlaying = true;
                if (notification != null) {
                    notification.bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
                    notification.contentView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
                    notificationManager.notify(102, notification);
                }
            }
        }
        // START_NOT_STICKY means that after the process is killed, the service is not restarted
        // with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Removing the app's task cancels the player notification. A NotificationManager is
        // fetched here because the field is still null if no command has run.
        notificationManager.cancel(102);
    }
}
