package app.timeline;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import io.evravio.utils.App;

/**
 * Sends a user action as an analytics event on the application's tracker.
 */
public class Analytics {

    public static void trackEvent(Context context, String packageName, String category, String action) {
        ((App) context.getApplicationContext()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }
}
