/*
 * Looks up display strings by key in a shared static map and applies them to views.
 */
package app.timeline;

import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class LocalizedText {
    public static HashMap<String, String> strings = new HashMap<>();

    /**
     * Never returns null: a missing key gives an empty string.
     */
    public static String getText(String key) {
        String text = "";

        text = strings.get(key);

        if (text == null) {
            text = "";
        }

        return text;
    }

    public static void setButtonText(Button button, String key) {
        String text = getText(key);

        if (text != null) {
            button.setText(text);
        }
    }

    public static void setTextViewText(TextView textView, String key) {
        String text = getText(key);

        // Empty text, from a missing key or an empty value, leaves the view unchanged and logs the
        // key.
        if (!text.equals("")) {
            textView.setText(text);
        } else {
            Log.e("Missing Keys", key);
        }
    }
}
