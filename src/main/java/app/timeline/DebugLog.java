/*
 * Writes text to Logcat at debug level under the tag DebugLog; a null text logs as "null".
 */
package app.timeline;

import android.content.Context;
import android.util.Log;

/**
 * The app's debug log.
 */
public class DebugLog {
    public static void log(String text, Context context) {
        Log.d("DebugLog", String.valueOf(text));
    }
}
