package app.timeline;

import android.widget.Filter;

import java.util.ArrayList;

/**
 * Filters the day list by a text. Header rows stay; an event stays when its title or text, or
 * those of one of its grouped rows, contain the text, ignoring case. An empty text gives the
 * whole list back.
 */
public class EventFilter extends Filter {

    DayViewAdapter adapter;
    ArrayList<NotificationItem> allItems;

    public EventFilter(DayViewAdapter adapter, ArrayList<NotificationItem> items) {
        this.adapter = adapter;
        this.allItems = new ArrayList<>(items);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String term = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        ArrayList<NotificationItem> filtered = new ArrayList<>();
        for (NotificationItem item : allItems) {
            if (term.length() == 0 || item.read || matches(item, term)) {
                filtered.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = filtered;
        results.count = filtered.size();
        return results;
    }

    boolean matches(NotificationItem item, String term) {
        if (item.contentTitle.toLowerCase().contains(term) || item.summaryText.toLowerCase().contains(term)) {
            return true;
        }
        for (NotificationItem child : item.children) {
            if (child.contentTitle.toLowerCase().contains(term) || child.summaryText.toLowerCase().contains(term)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        DayViewAdapter.items = (ArrayList<NotificationItem>) results.values;
        adapter.notifyDataSetChanged();
    }
}
