/*
 * Before each test, starts the app-list server from stubs/server and clears AppInfo's cached lists
 * by reflection. Each test then starts MainActivity and waits until the drawer has an adapter or
 * shows the no-internet text. Rows are built straight from each list's adapter, and badge state is
 * read from BadgeDrawable's private visible field on the toolbar icon. Installed packages are
 * faked through the Robolectric package manager to check which apps each list shows.
 */
package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zenlerel.opus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import appserver.AppServer;

/**
 * The drawer of apps read from the app-list server (the stand-in in stubs/), and its badge.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppServer.start(new File("stubs/server"));
        // The app keeps the list it fetched for the life of the process; each test is a new one.
        for (String name : new String[]{"appList", "dependingApp"}) {
            // Sets the static appList and dependingApp fields to null, so each activity fetches
            // the list again.
            Field field = AppInfo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static void install(String packageName) {
        // Registers a package with the shadow package manager, so the app sees it as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static MainActivity startAndLoad() throws Exception {
        MainActivity activity = TestSupport.start();
        RecyclerView apps = activity.findViewById(R.id.app_list);
        View noInternet = activity.findViewById(R.id.no_internet_text);
        // Waits for either a filled app list or the no-internet text, matching the two outcomes of
        // loadApps.
        TestSupport.waitFor(() -> apps.getAdapter() != null || noInternet.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static List<View> rows(MainActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // Binds each position into a new view holder of view type 0, so every item is present
        // whatever the screen size or scroll position.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static List<String> titles(MainActivity activity, int listId) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity, listId)) {
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static boolean badgeShown(MainActivity activity) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Field visible = BadgeDrawable.class.getDeclaredField("visible");
        visible.setAccessible(true);
        // The toolbar's navigation icon is expected to be the BadgeDrawable, and its private flag
        // is the badge state.
        return visible.getBoolean(toolbar.getNavigationIcon());
    }

    @Test
    public void listsTaggedAppsThatAreNotInstalledWithABadgeUntilOpened() throws Exception {
        MainActivity activity = startAndLoad();
        assertEquals(Arrays.asList("Voice Recorder", "Audio Trimmer"), titles(activity, R.id.app_list));
        assertEquals(0, rows(activity, R.id.depending_list).size());
        assertEquals(View.GONE, activity.findViewById(R.id.no_internet_text).getVisibility());
        assertTrue(badgeShown(activity));

        // Clicking Audio Trimmer, row 1, opens its store page with ACTION_VIEW.
        rows(activity, R.id.app_list).get(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=com.example.audiotrimmer", open.getDataString());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Idling runs the drawer callbacks, so onDrawerOpened stores the badge time and hides the
        // badge.
        ShadowLooper.idleMainLooper();
        assertFalse(badgeShown(activity));
        // The stored badge time must fall within the last minute.
        assertTrue(new PreferenceStore(activity).getBadgeTime() > System.currentTimeMillis() - 60000);

        // Once installed, Audio Trimmer drops out of the next activity's list. The badge stays
        // hidden because less than a day has passed.
        install("com.example.audiotrimmer");
        MainActivity next = startAndLoad();
        assertEquals(Arrays.asList("Voice Recorder"), titles(next, R.id.app_list));
        assertFalse("cleared less than a day ago", badgeShown(next));
    }

    @Test
    public void showsTheDependingAppOnceItsPackageIsInstalled() throws Exception {
        // With the voice recorder installed, it leaves the app list and the depending list shows
        // Opus Audio Cloud.
        install("com.example.voicerecorder");
        MainActivity activity = startAndLoad();
        assertEquals(Arrays.asList("Audio Trimmer"), titles(activity, R.id.app_list));
        assertEquals(Arrays.asList("Opus Audio Cloud"), titles(activity, R.id.depending_list));
    }

    @Test
    public void showsNoInternetWithoutANetworkOrAListFromTheServer() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved so it can be put back for the server-error case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = startAndLoad();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.no_internet_text).getVisibility());
        assertEquals(offline.getString(R.string.no_internet),
                ((TextView) offline.findViewById(R.id.no_internet_text)).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Serves an apps.json that is not a list from a temporary folder, so the load fails with a
        // network present and the app list gets no adapter.
        Files.write(new File(folder.getRoot(), "apps.json").toPath(), "<html>not a list</html>".getBytes());
        AppServer.start(folder.getRoot());
        try {
            MainActivity broken = startAndLoad();
            assertEquals(View.VISIBLE, broken.findViewById(R.id.no_internet_text).getVisibility());
            assertEquals(null, ((RecyclerView) broken.findViewById(R.id.app_list)).getAdapter());
        } finally {
            // Restarts the server on stubs/server even after a failed assertion, so later tests
            // get the normal list.
            AppServer.start(new File("stubs/server"));
        }
    }
}
