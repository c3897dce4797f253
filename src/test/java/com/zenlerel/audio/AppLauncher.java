/*
 * Copies .opus files from the audio.dir folder into Recordings/ and .wav or .mp3 files into
 * Opus-LW/WAVE/, keeping each file's modification time. It then starts MainActivity through
 * TestSupport and waits until the drawer has an app list or the no-internet text. The rows of both
 * tabs are printed under their titles, and the screen is drawn into PNG files before and after the
 * drawer opens.
 */
package com.zenlerel.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlerel.opus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import appserver.AppServer;

/**
 * The start command (see README): puts the audio files of the folder named by -Daudio.dir onto
 * the emulated external storage, starts the app-list stand-in server, lets the host start the app,
 * prints the rows each tab shows and writes screenshots of the screen and of the drawer to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The server starts before the activity, so loadApps can reach it.
        AppServer.start(new File("stubs/server"));
        File[] audio = new File(System.getProperty("audio.dir", "")).listFiles();
        // When listFiles returns null, for a missing audio.dir or one that is not a folder,
        // nothing is copied.
        for (File file : audio == null ? new File[0] : audio) {
            String name = file.getName();
            File target = name.endsWith(".opus") ? TestSupport.storage("Recordings/" + name)
                    : TestSupport.storage("Opus-LW/WAVE/" + name);
            // Files with any other extension are skipped, even though a target path was computed
            // for them.
            if (name.endsWith(".opus") || name.endsWith(".wav") || name.endsWith(".mp3")) {
                Files.copy(file.toPath(), target.toPath());
                // Keeps the source file's time, so the rows show its date rather than the copy
                // time.
                target.setLastModified(file.lastModified());
            }
        }

        MainActivity activity = TestSupport.start();
        final RecyclerView apps = activity.findViewById(R.id.app_list);
        final View noInternet = activity.findViewById(R.id.no_internet_text);
        // Waits for either outcome of the app load, so a launch without the server still finishes.
        TestSupport.waitFor(() -> apps.getAdapter() != null || noInternet.getVisibility() == View.VISIBLE);

        for (int tab = 0; tab < 2; tab++) {
            System.out.println("== " + activity.getString(tab == 0 ? R.string.tab_opus_files : R.string.tab_converted));
            for (String row : TestSupport.rows(activity, tab)) {
                System.out.println(row);
            }
        }

        screenshot(activity, "target/screen.png");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation, and idling the looper lays it out before the second
        // screenshot.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        screenshot(activity, "target/screen-drawer.png");
    }

    private static void screenshot(MainActivity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size. The quality of 100 is ignored for PNG, which
        // is lossless.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
