package io.evravio.utils;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker and whether one of its screens is showing.
 */
public class App extends Application {

    private static boolean activityVisible;
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public static void setActivityVisible(Boolean visible) {
        activityVisible = visible;
    }
}
