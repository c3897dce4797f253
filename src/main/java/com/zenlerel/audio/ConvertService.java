/*
 * Queues audio files that arrive as start commands and converts them one at a time: first to a WAV
 * under Opus-LW/WAVE on external storage through OpusService.a, then from WAV to MP3 with FFmpeg.
 * The head of the queue is the file in progress and stays in the list until the
 * conversion_completed broadcast arrives. ConvertReceiver drives the chain. A 3001 or 3003 event
 * ends the current file through onFileFinished, which counts the outcome and broadcasts
 * conversion_completed back to the same receiver. That handler removes the head and either starts
 * the next file or shows a summary and stops. Progress and result share notification id 101.
 */
package com.zenlerel.audio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.zenlerel.opus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

import top.oply.opuslib.OpusService;

public class ConvertService extends Service {
    private FFmpeg ffmpeg;

    /**
     * Pending files in arrival order. Index 0 is the one being converted, and it is removed only
     * in the conversion_completed handler.
     */
    private ArrayList<AudioFile> queue;
    private ConvertReceiver receiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDatabase history;

    /**
     * Static, so one value is shared by every instance of this class. It is set true just before
     * OpusService.a is called and false when a 3001 or 3003 event arrives. onStartCommand checks
     * it, together with ffmpeg.a(), to decide whether to start a file now or only refresh the
     * notification.
     */
    private static boolean isConverting;
    /**
     * total counts every start command this instance receives and is the denominator of the
     * "(n/total)" progress title. The three counters below split finished files into MP3, WAV-only
     * and failed, and are reset when the queue empties.
     */
    private int total = 0;
    private int convertedCount = 0;
    private int wavCount = 0;
    private int failedCount = 0;

    class ConvertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only EVENT_TYPE 3001 and 3003 are handled. Any other value, including the default 0
            // when the key is missing, leaves the queue as it is.
            if ("top.oply.oplayer.action.ui_receiver".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                int messageType = bundle.getInt("EVENT_TYPE", 0);
                switch (messageType) {
                    // Success encode
                    case 3001:
                        // 3001 takes the head of the queue as the file just turned into a WAV, and
                        // treats EVENT_MSG as the WAV's path.
                        AudioFile file = queue.get(0);
                        isConverting = false;

                        final String msg = bundle.getString("EVENT_MSG");
                        // The display name gets a .wav extension in place of whatever it had,
                        // falling back to the source name; e.g. name "voice.opus" with no display
                        // name becomes "voice.wav".
                        if (file.displayName == null || file.displayName.isEmpty()) {
                            file.displayName = FilenameUtils.removeExtension(file.name) + ".wav";
                        } else {
                            file.displayName = FilenameUtils.removeExtension(file.displayName) + ".wav";
                        }

                        file.convertedPath = msg;
                        if (msg != null) {
                            File convertedAudioFile = new File(msg);
                            if (convertedAudioFile != null && convertedAudioFile.exists()) {
                                // The MP3 target sits beside the WAV with the same base name, e.g.
                                // WAVE/voice.wav gives WAVE/voice.mp3. An existing file there is
                                // deleted first because the command carries no -y overwrite
                                // option.
                                File encodedAudioFile = new File(FilenameUtils.removeExtension(msg) + ".mp3");
                                if (encodedAudioFile != null && encodedAudioFile.exists()) {
                                    encodedAudioFile.delete();
                                }

                                try {
                                    // FFMPEG WAV  to MP3
                                    String[] cmd = {
                                            "-i",
                                            convertedAudioFile.getAbsolutePath(),
                                            "-acodec",
                                            "libmp3lame",
                                            encodedAudioFile.getAbsolutePath()
                                    };
                                    // The callback bodies decide the outcome. a(String) deletes
                                    // the WAV, records the MP3 and counts the file as MP3.
                                    // c(String) counts it as WAV only. b(String) only moves the
                                    // progress bar.
                                    ffmpeg.execute(cmd, new com.github.hiteshsondhi88.libffmpeg.f() {
                                        @Override
                                        public void a(String s) {
                                            // On success
                                            convertedAudioFile.delete();
                                            // Notify media scanner
                                            MediaScannerConnection.scanFile(context,
                                                    new String[]{encodedAudioFile.getAbsolutePath()},
                                                    null,
                                                    new MediaScannerConnection.MediaScannerConnectionClient() {
                                                        @Override
                                                        public void onScanCompleted(String path, Uri uri) {
                                                        }

                                                        @Override
                                                        public void onMediaScannerConnected() {
                                                        }
                                                    });

                                            // The MP3 display name is built from the display name
                                            // if set, else the source name, so "voice.wav" becomes
                                            // "voice.mp3". convertedPath then points at the MP3
                                            // because the WAV was deleted above.
                                            String baseFileName = FilenameUtils.removeExtension(file.name);
                                            if (file.displayName != null && !file.displayName.isEmpty()) {
                                                baseFileName = FilenameUtils.removeExtension(file.displayName);
                                            }
                                            file.displayName = baseFileName + ".mp3";
                                            file.convertedPath = encodedAudioFile.getPath();
                                            onFileFinished(true, true);
                                        }

                                        @Override
                                        public void b(String message) {
                                            // Progress is read from a text line such as "size=
                                            // 50kB time=...". The part before "time", with "size="
                                            // and "kB" stripped and then trimmed, is the kB count,
                                            // here 50.
                                            if (message != null && message.contains("size")) {
                                                String[] value = message.split("time");
                                                if (value.length > 1) {
                                                    String sizeText = value[0].replace("size=", "").trim().replace("kB", "");

                                                    try {
                                                        Integer size = Integer.parseInt(sizeText);
                                                        if (size != null) {
                                                            long fileSize = convertedAudioFile.length();
                                                            if (fileSize != 0) {
                                                                // The percent scales the kB written against the
                                                                // WAV's byte length; e.g. 50 kB with a
                                                                // 1,085,440-byte WAV gives 51200 × 100 × 10.6 /
                                                                // 1,085,440 = 50. The zero check skips a missing or
                                                                // empty WAV, for which File.length returns 0.
                                                                double percent = (size * 1024L) * 100 * 10.6 / fileSize;
                                                                notificationBuilder.setProgress(100, (int)percent, false);
                                                                // Posting again with startForeground under id 101
                                                                // replaces the shown notification, so the bar shows
                                                                // the new value.
                                                                ConvertService.this.startForeground(101, notificationBuilder.build());
                                                            }
                                                        }
                                                    } catch (NumberFormatException nfe) {
                                                        // Lines whose size text is not a plain integer are
                                                        // skipped, and the bar keeps its last value.
                                                        nfe.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void c(String s) { // On failure
                                            // This still passes ok = true, so the file counts as
                                            // WAV only and its history entry is updated; the WAV
                                            // is left on disk.
                                            onFileFinished(true, false);
                                        }

                                        @Override
                                        public void c() {
                                        }

                                        @Override
                                        public void d() {
                                        }
                                    });
                                } catch (FFmpegCommandAlreadyRunningException e) {
                                    // If another FFmpeg command is already running, the file is
                                    // likewise counted as WAV only.
                                    onFileFinished(true, false);
                                    e.printStackTrace();
                                }
                            } else { // Converted WAV is missing
                                // A missing WAV, and below a null EVENT_MSG, still count as a WAV
                                // result (ok = true), not a failure.
                                onFileFinished(true, false);
                            }
                        } else {
                            onFileFinished(true,false);
                        }
                        break;
                    // Error encode
                    case 3003:
                        // 3003 counts the file as failed, and nothing is written to history.
                        isConverting = false;
                        onFileFinished(false, false);
                        break;
                }
            } else if ("conversion_completed".equals(intent.getAction())) {
                // Continue
                if (queue.size() > 0) {
                    // The head is removed only here, after onFileFinished has already used
                    // queue.get(0), so the history update points at the right file.
                    queue.remove(0);
                    if (queue.size() == 0) {
                        // showSummary runs before the counters are reset because it builds its
                        // text from them.
                        showSummary();
                        convertedCount = 0;
                        wavCount = 0;
                        failedCount = 0;
                        ConvertService.this.stopSelf();
                    } else {
                        convertNext();
                    }
                }
            }
        }
    }

    /**
     * Starts the head of the queue without removing it; an empty queue does nothing.
     */
    private void convertNext() {
        if (queue.size() > 0) {
            AudioFile audioFile = queue.get(0);
            showProgressNotification();
            startConversion(audioFile.name, audioFile.path, audioFile.displayName);
        }
    }

    private void showResultNotification(String title, String resultText) {
        // Leaves the foreground state and removes the ongoing progress notification. It then posts
        // a dismissable one under the same id 101 that opens MainActivity when tapped.
        stopForeground(true);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_mp3_convert)
                .setAutoCancel(true)
                .setOngoing(false)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(title)
                .setTicker(resultText)
                .setContentText(resultText)
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 101, mainActivityIntent, 0));
        notificationManager.notify(101, notificationBuilder.build());
    }

    /**
     * The output name is picked in order: display name, then source name, then "converted-" plus
     * the current time in milliseconds. For example, display name "memo.opus" gives
     * Opus-LW/WAVE/memo.wav.
     */
    private void startConversion(String name, String originalPath, String displayName) {
        // If the folder cannot be created, the file counts as failed and the queue moves on.
        File waveFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Opus-LW" + File.separator + "WAVE");
        boolean folderExists = true;
        if (!waveFolder.exists()) {
            folderExists = waveFolder.mkdirs();
        }

        if (folderExists) {
            String fileName = "converted-" + (new Date()).getTime();
            if (displayName != null && !displayName.isEmpty()) {
                fileName = FilenameUtils.removeExtension(displayName);
            } else if (name != null && !name.isEmpty()) {
                fileName = FilenameUtils.removeExtension(name);
            }
            String outputPath = waveFolder + File.separator + fileName + ".wav";
            // Each attempt logs an Answers "Convert" event tagged with ANDROID_ID, or with an
            // empty device value when that is null.
            String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            CustomEvent event = new CustomEvent("Convert");
            if (deviceId != null) {
                event.putCustomAttribute("device", deviceId);
            } else {
                event.putCustomAttribute("device", "");
            }
            Answers.getInstance().logCustom(event);

            // isConverting is set before OpusService.a, so a start command arriving in the
            // meantime only queues its file.
            isConverting = true;
            OpusService.a(this, originalPath, outputPath, null);
        } else {
            onFileFinished(false, false);
        }
    }

    /**
     * Outcomes map as follows: (true, true) is MP3, (true, false) is WAV only, and (false, any) is
     * failed. Only ok results update history, and they use the head of the queue, so it must still
     * be there.
     */
    private void onFileFinished(boolean ok, boolean convertedToMP3) {
        if (ok && convertedToMP3) {
            convertedCount++;
        } else if (ok) {
            wavCount++;
        } else {
            failedCount++;
        }

        if (ok) {
            history.updateMp3Entry(queue.get(0));
        }

        // The conversion_completed broadcast is picked up by ConvertReceiver in this service,
        // which removes the head and moves on. The next file therefore starts from the receiver,
        // not from this call.
        Intent intent = new Intent();
        intent.setAction("conversion_completed");
        ConvertService.this.sendBroadcast(intent);
    }

    private void showProgressNotification() {
        // The builder is created only once; later calls just update its text. Example: with 2 files
        // done out of 5 queued, the text shows "(3/5)".
        if (notificationBuilder == null) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            String trackText = getResources().getString(R.string.converting_indicator_text) + " (" + (convertedCount + wavCount + failedCount + 1) + "/" + total + ")";
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_mp3_convert)
                    .setOngoing(true)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setContentTitle(trackText)
                    .setContentText(getResources().getString(R.string.conversion_progress))
                    .setTicker(trackText)
                    .setProgress(100, 100, true)
                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 101, mainActivityIntent, 0));
        } else {
            String trackText = getResources().getString(R.string.converting_indicator_text) + " (" + (convertedCount + wavCount + failedCount + 1) + "/" + total + ")";
            notificationBuilder.setContentTitle(trackText).setTicker(trackText);
        }
        // startForeground under id 101 keeps the service in the foreground while a file converts
        // and refreshes the shown text. setProgress(100, 100, true) in the first build shows an
        // indeterminate bar until b(String) sets a real value.
        ConvertService.this.startForeground(101, notificationBuilder.build());
    }

    /**
     * The title is sent under "converted" and the summary text under "is_mp3", both as strings.
     */
    private void broadcastFileConverted(String summary, String message) {
        final Intent intent = new Intent();
        intent.setAction("file_converted");
        intent.putExtra("converted", summary);
        intent.putExtra("is_mp3", message);
        ConvertService.this.sendBroadcast(intent);
    }

    /**
     * A single receiver is registered under two filters. The one unregisterReceiver call in
     * onDestroy removes both. Only senders that hold the app's own broadcast permission reach it.
     */
    private void registerReceivers() {
        receiver = new ConvertReceiver();
        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction("top.oply.oplayer.action.ui_receiver");
        registerReceiver(receiver, eventFilter, IntentKeys.broadcastPermission, null);

        IntentFilter completedFilter = new IntentFilter();
        completedFilter.addAction("conversion_completed");
        registerReceiver(receiver, completedFilter, IntentKeys.broadcastPermission, null);
    }

    /**
     * With any WAV-only or failed file, the title is title_completed and the parts are joined with
     * ", "; e.g. 2 MP3, 0 WAV and 1 failed gives the two-MP3 text, a comma, then the one-failed
     * text. With MP3s only, the title is converted_alert_title. With all counters at zero, nothing
     * is shown or sent.
     */
    private void showSummary() {
        if (wavCount != 0 || failedCount != 0) {
            if ((convertedCount + wavCount + failedCount) > 0) {
                String completed = getResources().getString(R.string.title_completed);
                String mp3Text = "";
                if (convertedCount != 0) {
                    mp3Text = convertedCount == 1 ? getResources().getString(R.string.one_file_conerted_mp3) : getResources().getString(R.string.multiple_file_converted_mp3, convertedCount);
                }

                String wavText = "";
                if (wavCount != 0) {
                    wavText = (mp3Text.isEmpty() ? "" : ", ") + (wavCount == 1 ? getResources().getString(R.string.one_file_conerted_wav) : getResources().getString(R.string.multiple_file_converted_wav, wavCount));
                }

                String errorText = "";
                if (failedCount != 0) {
                    errorText = ((mp3Text + wavText).isEmpty() ? "" : ", ") + (failedCount == 1 ? getResources().getString(R.string.one_file_conerted_failed) : getResources().getString(R.string.multiple_file_converted_failed, failedCount));
                }
                String message = mp3Text + wavText + errorText;
                showResultNotification(completed, message);
                broadcastFileConverted(completed, message);
            }
        } else if (convertedCount > 0) {
            String completed = getResources().getString(R.string.converted_alert_title);
            String mp3Text;
            if (convertedCount == 1) {
                mp3Text = getResources().getString(R.string.one_file_conerted_mp3);
            } else {
                mp3Text = getResources().getString(R.string.multiple_file_converted_mp3, convertedCount);
            }
            showResultNotification(completed, mp3Text);
            broadcastFileConverted(completed, mp3Text);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue, receiver, FFmpeg handle and history are created once per instance, before the
        // first onStartCommand.
        queue = new ArrayList<>();
        registerReceivers();
        ffmpeg = FFmpeg.getInstance(this);
        history = new FileDatabase(this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command adds exactly one file; a missing id extra becomes -1.
        total++;
        queue.add(new AudioFile(intent.getLongExtra("id", -1),
                intent.getStringExtra("name"),
                intent.getStringExtra("path"),
                intent.getStringExtra("mp3_name")));

        // notificationManager is set here rather than in onCreate, so showResultNotification
        // depends on at least one start command having run.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Already running or not
        if (!ffmpeg.a() && !isConverting) {
            // A new file starts only when ffmpeg.a() is false and no WAV step is in progress.
            // Otherwise the file just waits in the queue and the title's total grows, e.g. (1/2)
            // becomes (1/3).
            convertNext();
        } else {
            showProgressNotification();
        }

        // START_NOT_STICKY means that if the process is killed, the service is not recreated and
        // queued files are not resumed.
        return START_NOT_STICKY;
    }
}
