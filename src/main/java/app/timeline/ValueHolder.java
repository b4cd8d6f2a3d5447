package app.timeline;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The captured values of one view for a transition.
 */
class ValueHolder {
    public View view;
    public final Map<String, Object> values = new HashMap<>();
}
