package app.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import de.greenrobot.event.EventBus;

import io.evravio.HomeActivity;
import io.evravio.voice.R;

import java.util.ArrayList;

/**
 * The conversations tab (page 1 of MainPagerAdapter): one group per contact, or per app for a
 * grouped app, each holding its latest messages from the history. The groups with messages are
 * NotificationCache.selectedList (eventList is that list unless a search filters it); groups
 * without any in the history window wait in ignoredList until the adapter merges them.
 */
public class ContactsFragment extends Fragment {

    /**
     * Set while the groups are being loaded; ClearBusyTask clears it once the list has them.
     */
    public static boolean isBusy = false;
    /**
     * Set while the groups are being loaded; the adapter leaves the lists alone meanwhile.
     */
    public static boolean refreshing = false;

    /**
     * The users with events in the history that are not muted, the most recent conversation first.
     */
    static final String CONVERSATION_USERS_SQL = "SELECT * FROM TblUser WHERE id IN (SELECT User_Id FROM TblEvents)"
            + " AND id NOT IN (SELECT id FROM TblUser WHERE Extra1='UnSubscribe')"
            + " ORDER BY (SELECT MAX(datetime(Event_Timestamp)) FROM TblEvents WHERE TblEvents.User_Id=TblUser.id) DESC";

    ExpandableListView listView;
    ConversationExpandableAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversations, container, false);
        listView = (ExpandableListView) v.findViewById(R.id.list_conversations);
        adapter = new ConversationExpandableAdapter(listView, getActivity(), getFragmentManager());
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new GroupLongClickListener());
        loadConversations();
        return v;
    }

    /**
     * Filters the groups by the home search; "" shows them all.
     */
    public void filter(String query) {
        adapter.getFilter().filter(query);
    }

    /**
     * Reads the groups and their latest messages ("XP": today's, else the last days with any)
     * on a worker thread and hands them to the list on the UI thread.
     */
    void loadConversations() {
        isBusy = true;
        refreshing = true;
        new Thread(new LoadTask(getActivity())).start();
    }

    /**
     * A new conversation, a reply or a change of the selection: the groups are read again.
     */
    public void onEvent(AppItem item) {
        loadConversations();
    }

    /**
     * A new message was added to a group that is already listed: the groups are read again, so
     * the message and its group take their places, newest first.
     */
    public void onEvent(ContactsFragment fragment) {
        loadConversations();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Other screens (the muted conversations) change the lists while this one is away.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    class LoadTask implements Runnable {
        Activity activity;

        LoadTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            ArrayList<AppItem> selected = new ArrayList<>();
            ArrayList<AppItem> ignored = new ArrayList<>();
            try {
                EventDatabase database = new EventDatabase(activity);
                for (AppItem group : database.loadUsers(CONVERSATION_USERS_SQL)) {
                    try {
                        group.events.addAll(database.loadTimelineEvents(group, "XP", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (group.events.size() > 0) {
                        selected.add(group);
                    } else {
                        ignored.add(group);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.runOnUiThread(new PublishTask(selected, ignored));
        }
    }

    class PublishTask implements Runnable {
        ArrayList<AppItem> selected;
        ArrayList<AppItem> ignored;

        PublishTask(ArrayList<AppItem> selected, ArrayList<AppItem> ignored) {
            this.selected = selected;
            this.ignored = ignored;
        }

        @Override
        public void run() {
            NotificationCache.selectedList.clear();
            NotificationCache.selectedList.addAll(selected);
            NotificationCache.ignoredList.clear();
            NotificationCache.ignoredList.addAll(ignored);
            NotificationCache.eventList = NotificationCache.selectedList;
            ConversationExpandableAdapter.caseInsensitiveItems.clear();
            for (AppItem group : selected) {
                ConversationExpandableAdapter.caseInsensitiveItems.put(group.name.trim(), group);
            }
            for (AppItem group : ignored) {
                ConversationExpandableAdapter.caseInsensitiveItems.put(group.name.trim(), group);
            }
            refreshing = false;
            adapter.notifyDataSetChanged();
            if (HomeActivity.searchActive) {
                filter(HomeActivity.searchQuery);
            }
            listView.post(new ClearBusyTask());
        }
    }

    /**
     * A long press on a group selects it for the delete and mute actions of the home screen, or
     * deselects it.
     */
    class GroupLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            long packed = listView.getExpandableListPosition(position);
            if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                return false;
            }
            int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
            String key = String.valueOf(groupPosition);
            if (ConversationExpandableAdapter.selectedGroups.containsKey(key)) {
                ConversationExpandableAdapter.selectedGroups.remove(key);
            } else {
                ConversationExpandableAdapter.selectedGroups.put(key, NotificationCache.eventList.get(groupPosition));
            }
            adapter.notifyDataSetChanged();
            ((HomeActivity) getActivity()).showSelectionActions();
            return true;
        }
    }
}
