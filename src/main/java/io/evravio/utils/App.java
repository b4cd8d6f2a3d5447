package io.evravio.utils;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

import app.timeline.EventDatabase;
import app.timeline.LocalizedText;
import io.evravio.voice.R;

/**
 * The application: loads the settings and the UI texts at every start, holds the analytics
 * tracker and whether one of its screens is showing.
 */
public class App extends Application {

    private static boolean activityVisible;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        EventDatabase database = new EventDatabase(this);
        database.loadConfig();
        if (database.loadLanguage().isEmpty()) {
            database.saveLanguage(readShippedTexts());
        }
        LocalizedText.strings = database.loadLanguage();
    }

    /**
     * The English UI texts that ship with the app, one entry per key the screens read.
     */
    HashMap<String, String> readShippedTexts() {
        HashMap<String, String> texts = new HashMap<>();
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(
                getResources().openRawResource(R.raw.ui_texts), "UTF-8")) {
            properties.load(reader);
        } catch (IOException e) {
            Log.e("App", "UI texts not read", e);
        }
        for (String key : properties.stringPropertyNames()) {
            texts.put(key, properties.getProperty(key));
        }
        return texts;
    }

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
