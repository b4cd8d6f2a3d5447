package app.timeline;

import android.content.Context;

/**
 * The settings a ProgressDrawable draws with. The drawable reads them each time it draws, so a
 * change made after the drawable is built still shows.
 */
public class ProgressSettings {

    final Context context;
    float strokeWidth = 5f;

    public ProgressSettings(Context context) {
        this.context = context;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
