package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not served: a custom event and its attributes go
 * to the log instead of to a server.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
