package app.timeline;

import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.widget.CircularProgressDrawable;

/**
 * The spinning ring of the loading views. The ring is white, so a MULTIPLY colour filter gives
 * it the filter's colour.
 */
public class ProgressDrawable extends CircularProgressDrawable {

    final ProgressSettings settings;

    public ProgressDrawable(ProgressSettings settings) {
        super(settings.context);
        this.settings = settings;
        setColorSchemeColors(Color.WHITE);
        setStrokeWidth(settings.strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        if (getStrokeWidth() != settings.strokeWidth) {
            setStrokeWidth(settings.strokeWidth);
        }
        super.draw(canvas);
    }
}
