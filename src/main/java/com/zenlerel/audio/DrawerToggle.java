package com.zenlerel.audio;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * An ActionBarDrawerToggle with a badge that points out to the user that the
 * drawer has new content.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    // The badge (dot) we overlay on the drawer toggle button.
    private BadgeDrawable badge;

    public DrawerToggle (
            Activity activity,
            DrawerLayout drawerLayout,
            Toolbar toolbar,
            int openDrawerContentDescRes,
            int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        init(activity);
    }

    /**
     * Falls back to the activity as context when the themed context cannot be found.
     */
    private void init(Activity activity) {
        Context context = findThemedContext();
        if (context == null) {
            context = activity;
        }
        badge = new BadgeDrawable(context);
        setDrawerArrowDrawable(badge);
    }

    /**
     * Tries to find the context theme needed to instantiate the badge drawable using reflection.
     */
    private Context findThemedContext() {
        Context context = null;
        try {
            // Reads the ActionBarDrawerToggle private field "c" by name; any failure is swallowed
            // and yields null, so init falls back to the activity.
            Field f = ActionBarDrawerToggle.class.getDeclaredField("c");
            f.setAccessible(true);
            Object o = f.get(this);
            Method m = o.getClass().getDeclaredMethod("getActionBarThemedContext");
            context = (Context) m.invoke(o);
        } catch (Exception ignore) {}
        return context;
    }

    /**
     * Must not be called before the constructor has run init, since badge is set there.
     */
    public void setBadgeVisible(boolean visible) {
        badge.setDotVisible(visible);
    }
}
