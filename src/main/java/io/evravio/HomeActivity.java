/*
 * Hosts the three-tab home pager and the top-bar actions, and holds static flags that other
 * screens read and write directly, such as YearViewAdapter setting currentScreen. Tab 0 is the
 * timeline and tab 1 the conversations. The buttons reach those pages' fragments through findPage
 * rather than keeping references, so each call gets whatever instance the fragment manager holds
 * at that moment. The delete and mute actions read the static selections of MainListAdapter and
 * ConversationExpandableAdapter and act on EventDatabase. reloadAfterSelection then empties the
 * selections, hides the action buttons and refreshes the lists.
 */
package io.evravio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.timeline.AppItem;
import app.timeline.ContactsFragment;
import app.timeline.ConversationExpandableAdapter;
import app.timeline.EventDatabase;
import app.timeline.MainPagerAdapter;
import app.timeline.NotificationCache;
import app.timeline.NotificationItem;
import app.timeline.MainListAdapter;
import de.greenrobot.event.EventBus;
import io.evravio.activity.Config;
import io.evravio.activity.Contacts;
import io.evravio.fragments.TimeLine;
import io.evravio.voice.R;

/**
 * The home screen: the timeline, conversations and apps tabs under a top bar with search,
 * settings and the actions for a selection, and a floating button for a new conversation.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Name of the timeline view mode. showSettingsMenu sets it to MAIN, WEEK, MONTH or YEAR, and a
     * month card in the year view sets it to MONTH.
     */
    public static String currentScreen = "MAIN";
    /**
     * Set by the search button and read when the conversations tab is selected and after a delete
     * or mute; nothing in this class sets it back to false.
     */
    public static boolean searchActive = false;
    /**
     * The filter handed to the conversations page while search is active.
     */
    public static String searchQuery = "";
    public static boolean shouldResetTimeline = false;
    public static String lastSpotlightId = "";
    public static boolean isDialogPending = false;
    public static boolean isDeleting = false;
    public static boolean isBusy = false;
    /**
     * Points at the latest instance to be created or resumed.
     */
    public static Activity currentActivity;

    ViewPager pager;
    MainPagerAdapter pagerAdapter;
    View appBar, searchButton, settingsButton, deleteButton, muteButton, fab;
    /**
     * True between onResume and onPause; read through isActivityResumed.
     */
    boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        currentActivity = this;
        appBar = findViewById(R.id.app_bar);
        searchButton = findViewById(R.id.btn_search);
        settingsButton = findViewById(R.id.btn_settings);
        deleteButton = findViewById(R.id.btn_delete);
        muteButton = findViewById(R.id.btn_mute);
        fab = findViewById(R.id.fab);
        pager = (ViewPager) findViewById(R.id.home_pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
                getResources().getTextArray(R.array.home_tabs), 3);
        pager.setAdapter(pagerAdapter);
        // With a limit of 2, both other pages stay within reach of whichever of the three is
        // current, so the timeline and conversations fragments stay attached and findPage can find
        // them from any tab.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ContactsFragment conversations = findPage(ContactsFragment.class);
                // Only the conversations tab is refiltered. An empty filter is passed when search
                // is off, so a query from an earlier search is not applied.
                if (position == 1 && conversations != null) {
                    conversations.filter(searchActive ? searchQuery : "");
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the timeline tab first, then marks search active so the reload below
                // runs with the flag set.
                pager.setCurrentItem(0);
                searchActive = true;
                TimeLine timeline = findPage(TimeLine.class);
                if (timeline != null) {
                    timeline.loadTimeline();
                }
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsMenu();
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, Contacts.class));
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelection();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteSelection();
            }
        });
    }

    /**
     * Settings, and the timeline views that pinching does not reach (the week view among them).
     */
    void showSettingsMenu() {
        PopupMenu menu = new PopupMenu(this, settingsButton);
        final String[] views = {"MAIN", "WEEK", "MONTH", "YEAR"};
        CharSequence[] labels = getResources().getTextArray(R.array.home_views);
        // The settings entry takes id 4, one past the last view index, so the click handler can
        // tell it apart. The view entries use their index into views as their id, and labels must
        // hold at least four entries. Settings is added first, so it heads the menu.
        menu.getMenu().add(Menu.NONE, views.length, Menu.NONE, R.string.menu_settings);
        for (int i = 0; i < views.length; i++) {
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, labels[i]);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == views.length) {
                    startActivity(new Intent(HomeActivity.this, Config.class));
                    return true;
                }
                pager.setCurrentItem(0);
                // This lookup works because the view item ids 0 to 3 are exactly the indexes of
                // views.
                currentScreen = views[item.getItemId()];
                TimeLine timeline = findPage(TimeLine.class);
                if (timeline != null) {
                    timeline.applyViewMode();
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Removes the selected timeline cards (with the events grouped under them) and the events of
     * the selected conversations from the history, then reloads the lists.
     */
    void deleteSelection() {
        // Set before the rows are deleted; this method does not clear it.
        isDeleting = true;
        EventDatabase database = new EventDatabase(this);
        for (NotificationItem item : MainListAdapter.selectedItems) {
            // A card's count is used as its row id in TblEvents, for the card and for each of its
            // children, so deleting a card also deletes the events grouped under it.
            database.deleteRows("TblEvents", "id=?", String.valueOf(item.count));
            for (NotificationItem child : item.children) {
                database.deleteRows("TblEvents", "id=?", String.valueOf(child.count));
            }
            // Also drops the card from the in-memory list so it is not shown again before the
            // reload.
            NotificationCache.tempList.remove(item);
        }
        for (AppItem group : ConversationExpandableAdapter.selectedGroups.values()) {
            // Conversation groups are deleted by user through deleteUserEvents, not by row id.
            database.deleteUserEvents(group);
        }
        reloadAfterSelection();
    }

    /**
     * Mutes the selected conversations: their senders' events leave the timeline and they are
     * listed under the muted conversations in the settings.
     */
    void muteSelection() {
        EventDatabase database = new EventDatabase(this);
        for (AppItem group : ConversationExpandableAdapter.selectedGroups.values()) {
            // Muting marks the user with the "UnSubscribe" extra; no event is deleted here.
            database.setUserExtra(group, "UnSubscribe");
        }
        reloadAfterSelection();
    }

    void reloadAfterSelection() {
        // The selections are cleared before showSelectionActions runs, so it sees them empty and
        // hides delete and mute.
        MainListAdapter.selectedItems.clear();
        MainListAdapter.selectedEvents.clear();
        ConversationExpandableAdapter.selectedGroups.clear();
        showSelectionActions();
        // Tells TimeLine to empty its list when it next resumes.
        TimeLine.clearListOnResume = true;
        TimeLine timeline = findPage(TimeLine.class);
        if (timeline != null) {
            // While searching, the current results are only redrawn; otherwise the timeline is
            // reloaded.
            if (searchActive) {
                timeline.notificationAdapter.notifyDataSetChanged();
            } else {
                timeline.loadTimeline();
            }
        }
        // A fresh, empty AppItem is posted on the bus as a signal to the AppItem subscribers.
        EventBus.getDefault().post(new AppItem());
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T findPage(Class<T> type) {
        // Returns the first added fragment of the requested class, or null when none is attached
        // yet; every caller here checks for null.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    public void hideSearchButton() {
        searchButton.setVisibility(View.GONE);
    }

    public void showSearchButton() {
        searchButton.setVisibility(View.VISIBLE);
    }

    public void hideFab() {
        fab.setVisibility(View.GONE);
    }

    public void showFab() {
        fab.setVisibility(View.VISIBLE);
    }

    public void expandAppBar() {
        appBar.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the first-run tips on: after the message-view tip come the reply and open-app tips
     * and the hold-down tip; after the hold-down tip the tips are done.
     */
    public void onIntroCompleted(String usageId) {
        SharedPreferences.Editor editor = getSharedPreferences("ONEAPP", Context.MODE_PRIVATE).edit();
        // usageId must not be null. The one_tip_intro case turns the reply tip on and marks the
        // search tip unseen; any other id marks the search tip seen.
        if (usageId.equals("one_tip_intro")) {
            editor.putBoolean("ONE_GO_TO_REPLY_INTRO", true);
            editor.putBoolean("ONE_IS_SHOWN_SEARCH_INTRO", false);
        } else {
            editor.putBoolean("ONE_IS_SHOWN_SEARCH_INTRO", true);
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the redraw below already reads the new values.
        editor.apply();
        TimeLine timeline = findPage(TimeLine.class);
        if (timeline != null && timeline.notificationAdapter != null) {
            timeline.notificationAdapter.notifyDataSetChanged();
        }
    }

    public boolean isTimelineTab() {
        // Index 0 is the timeline tab.
        return pager.getCurrentItem() == 0;
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Shows delete while timeline cards or conversations are selected, and mute for
     * conversations.
     */
    public void showSelectionActions() {
        // For example, one selected conversation and no cards shows both buttons, while selected
        // cards alone show only delete.
        boolean groups = ConversationExpandableAdapter.selectedGroups.size() > 0;
        boolean events = MainListAdapter.selectedItems.size() > 0;
        deleteButton.setVisibility(groups || events ? View.VISIBLE : View.GONE);
        muteButton.setVisibility(groups ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Points the static reference back at this instance whenever it returns to the front.
        currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }
}
