package app.timeline;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import io.evravio.voice.R;

/**
 * Shows texts with the matches of the search query marked.
 */
public class SearchHighlighter {

    /**
     * Sets text on view with every match of query, ignoring case, on the accent colour. An empty
     * query sets the plain text.
     */
    public static void setHighlightedText(String text, String query, TextView view) {
        String term = query == null ? "" : query.trim();
        if (term.length() == 0) {
            view.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        int color = view.getContext().getResources().getColor(R.color.colorAccent);
        for (int i = 0; i + term.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, term, 0, term.length())) {
                spannable.setSpan(new BackgroundColorSpan(color), i, i + term.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += term.length() - 1;
            }
        }
        view.setText(spannable);
    }
}
