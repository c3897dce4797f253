package com.zenlerel.audio;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Makes real audio files with the machine's ffmpeg and drives the app as the host would.
 */
class TestSupport {

    static File storage(String relativePath) {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Encodes a short tone into the file (its format follows the extension) and dates it.
     */
    static File audio(String relativePath, long modified) throws Exception {
        File file = storage(relativePath);
        String codec = file.getName().endsWith(".opus") ? "libopus" : file.getName().endsWith(".mp3") ? "libmp3lame" : "pcm_s16le";
        Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=1", "-c:a", codec, file.getPath())
                .redirectErrorStream(true).start();
        assertTrue(new String(process.getInputStream().readAllBytes()), process.waitFor() == 0);
        file.setLastModified(modified);
        return file;
    }

    /**
     * Runs the main looper until the condition holds, for up to 30 seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts MainActivity as the launcher does and waits until both tabs have scanned.
     */
    static MainActivity start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(com.zenlerel.opus.R.id.loading_view).getVisibility() != View.VISIBLE);
        return activity;
    }

    /**
     * The texts that each row of the tab shows, as the user sees them.
     */
    static List<String> rows(MainActivity activity, int tab) {
        ListView list = list(activity, tab);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            return text.isEmpty() ? "" : "[" + text + "] ";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    static ListView list(MainActivity activity, int tab) {
        return (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + com.zenlerel.opus.R.id.view_pager + ":" + tab)
                .getView().findViewById(com.zenlerel.opus.R.id.file_list);
    }
}
