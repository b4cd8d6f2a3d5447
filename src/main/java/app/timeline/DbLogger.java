package app.timeline;

import android.util.Log;

/**
 * Logs the data layer's and the screens' events.
 */
public class DbLogger {
    public static void log(String tag, String text) {
        Log.d(String.valueOf(tag), String.valueOf(text));
    }
}
