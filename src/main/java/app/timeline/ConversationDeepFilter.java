package app.timeline;

import android.widget.Filter;

import java.util.ArrayList;

/**
 * Filters the conversation groups into NotificationCache.eventList, the groups of
 * ConversationExpandableAdapter. A group matches by its name or by the text of any loaded
 * message; its messages stay whole and the adapter highlights the match.
 */
public class ConversationDeepFilter extends Filter {

    ConversationExpandableAdapter adapter;
    ArrayList<AppItem> items;

    public ConversationDeepFilter(ConversationExpandableAdapter adapter, ArrayList<AppItem> items) {
        this.adapter = adapter;
        this.items = items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        ArrayList<AppItem> matches = new ArrayList<>();
        for (AppItem group : new ArrayList<>(items)) {
            if (query.length() == 0 || group.name.toLowerCase().contains(query) || hasMessage(group, query)) {
                matches.add(group);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    boolean hasMessage(AppItem group, String query) {
        for (NotificationItem child : new ArrayList<>(group.events)) {
            for (NotificationItem message : new ArrayList<>(child.children)) {
                if (message.summaryText != null && message.summaryText.toLowerCase().contains(query)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty query shows the whole list again, eventList being selectedList itself as
     * everywhere else; a search shows a list of its own, so selectedList keeps every group.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (constraint == null || constraint.toString().trim().length() == 0) {
            NotificationCache.eventList = items;
        } else {
            NotificationCache.eventList = (ArrayList<AppItem>) results.values;
        }
        adapter.notifyDataSetChanged();
    }
}
