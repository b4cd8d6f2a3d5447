package app.timeline;

import android.widget.Filter;

import java.util.ArrayList;

/**
 * Filters the contacts of the new-conversation picker by name into NotificationCache.labelList,
 * the rows of UserListAdapter. allItems holds every contact the picker has loaded.
 */
public class ConversationFilter extends Filter {

    public static ArrayList<AppItem> allItems = new ArrayList<>();

    UserListAdapter adapter;
    ArrayList<AppItem> items;

    public ConversationFilter(UserListAdapter adapter, ArrayList<AppItem> items) {
        this.adapter = adapter;
        this.items = items;
    }

    /**
     * Case-insensitive substring match on the name; an empty query keeps every contact.
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
        ArrayList<AppItem> matches = new ArrayList<>();
        for (AppItem item : new ArrayList<>(items)) {
            if (query.length() == 0 || item.name.toLowerCase().contains(query)) {
                matches.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        NotificationCache.labelList.clear();
        NotificationCache.labelList.addAll((ArrayList<AppItem>) results.values);
        adapter.notifyDataSetChanged();
    }
}
