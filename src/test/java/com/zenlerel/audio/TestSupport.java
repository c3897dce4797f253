package com.zenlerel.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Makes real audio files with the machine's ffmpeg and drives the app as the host would.
 */
class TestSupport {

    /**
     * Makes the parent folders under external storage but not the file.
     */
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
        // The codec follows the extension: .opus gives libopus, .mp3 gives libmp3lame and anything
        // else 16-bit PCM. ffmpeg must be on the PATH.
        String codec = file.getName().endsWith(".opus") ? "libopus" : file.getName().endsWith(".mp3") ? "libmp3lame" : "pcm_s16le";
        Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=1", "-c:a", codec, file.getPath())
                .redirectErrorStream(true).start();
        // The error stream is merged, so a failed encode reports ffmpeg's messages. Output is read
        // before waitFor so a full pipe can't block the process.
        assertTrue(new String(process.getInputStream().readAllBytes()), process.waitFor() == 0);
        // Dated after encoding, because the write sets the modified time. The lists order files
        // and pick date headers by this date.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Runs the main looper until the condition holds, for up to 30 seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The sleep lets background work finish between looper runs. The last idle runs anything
        // posted when the condition turned true.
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
        return start(null);
    }

    static MainActivity start(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and the first layout. The
        // hidden loading view marks the end of both scans.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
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
            // A null convertView makes the adapter build a fresh view for every position, rows off
            // screen included. Text from invisible views and empty TextViews is skipped, so a row
            // reads like "[Today] [a.opus] [Work]".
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

    /**
     * The row view that the tab's list shows at the position, after a layout pass.
     */
    static View row(MainActivity activity, int tab, int position) {
        ShadowLooper.idleMainLooper();
        ListView list = list(activity, tab);
        // A ListView has no children until it is measured and laid out. A 4000 px height keeps the
        // rows the tests use on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * The map is static and outlives a test, so a controller is rebuilt when its service belongs
     * to an older Application or has stopped itself.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Hands the intents that the app started services with to those services, as the host does;
     * each service is created once and keeps running.
     */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Intent intent;
        int id = 0;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication()
                    || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Start ids rise from 1 on each call.
            controller.withIntent(intent).startCommand(0, ++id);
        }
        ShadowLooper.idleMainLooper();
    }

    static ListView list(MainActivity activity, int tab) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
        return (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + com.zenlerel.opus.R.id.view_pager + ":" + tab)
                .getView().findViewById(com.zenlerel.opus.R.id.file_list);
    }
}
