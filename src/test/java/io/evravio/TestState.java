/*
 * Returns every static the app uses to its starting value so that each Robolectric test begins as
 * if in a new process. Tests call reset in their @Before, before any activity is built.
 */
package io.evravio;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import app.timeline.AppSettings;
import app.timeline.ContactsFragment;
import app.timeline.ConversationExpandableAdapter;
import app.timeline.ConversationFilter;
import app.timeline.EventDatabase;
import app.timeline.YearViewAdapter;
import app.timeline.NotificationCache;
import app.timeline.ReplyDialogHelper;
import app.timeline.MainListAdapter;
import app.timeline.DayViewAdapter;
import app.timeline.MonthViewAdapter;
import app.timeline.WeekViewAdapter;
import app.timeline.VoiceNotifier;
import app.timeline.WeekEventStore;
import de.greenrobot.event.EventBus;
import io.evravio.activity.Config;
import io.evravio.activity.Contacts;
import io.evravio.fragments.TimeLine;

/**
 * The app keeps its state in statics, which outlive a test under Robolectric: each test starts
 * from a fresh process state (a new bus and broadcast manager among it), with the settings of its
 * own (fresh) database loaded again.
 */
public final class TestState {

    /**
     * The order matters: the singletons are dropped first, then the flags, counters and
     * collections are reset, and the database config is loaded last.
     */
    public static void reset(Context context) {
        // Screens of earlier tests still listen on the default bus and broadcast manager.
        try {
            // Both are private static singleton fields. Nulling them makes the next getDefault or
            // getInstance build a new instance that no earlier screen is registered on; if a field
            // is renamed, the ReflectiveOperationException becomes an IllegalStateException and
            // the test fails.
            for (Field single : new Field[] {EventBus.class.getDeclaredField("defaultInstance"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                // setAccessible is required because both fields are private.
                single.setAccessible(true);
                // The first argument is null because the fields are static.
                single.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        HomeActivity.currentScreen = "MAIN";
        HomeActivity.searchActive = false;
        HomeActivity.searchQuery = "";
        HomeActivity.isDialogPending = false;
        HomeActivity.isDeleting = false;
        HomeActivity.isBusy = false;
        MainActivity.rowId = 0;
        NotificationCache.pendingList.clear();
        // After pendingList is cleared, tempList is pointed back at the same list object, so both
        // names refer to one empty list.
        NotificationCache.tempList = NotificationCache.pendingList;
        NotificationCache.eventList.clear();
        NotificationCache.selectedList.clear();
        NotificationCache.ignoredList.clear();
        NotificationCache.appList.clear();
        NotificationCache.labelList.clear();
        NotificationCache.visibleList.clear();
        NotificationCache.bitmapCache.clear();
        NotificationCache.actionCache.clear();
        NotificationCache.frameworkActionCache.clear();
        TimeLine.clearListOnResume = false;
        TimeLine.isLoadingList = false;
        TimeLine.searchOffset = 0;
        TimeLine.searchDone = false;
        TimeLine.calendarEvents.clear();
        MainListAdapter.selectedItems.clear();
        MainListAdapter.selectedEvents.clear();
        DayViewAdapter.items.clear();
        MonthViewAdapter.days.clear();
        WeekViewAdapter.items.clear();
        YearViewAdapter.years.clear();
        WeekEventStore.lastWeek = 0;
        WeekEventStore.headerCount = 0;
        ConversationExpandableAdapter.selectedGroups.clear();
        ConversationExpandableAdapter.caseInsensitiveItems.clear();
        ConversationFilter.allItems.clear();
        ContactsFragment.isBusy = false;
        ContactsFragment.refreshing = false;
        Contacts.selectedApp = null;
        Contacts.initialQuery = "";
        Contacts.kOffset = 0;
        Contacts.hOffset = 0;
        Config.configChanged = false;
        ReplyDialogHelper.selectedNotification = null;
        // Any voice output left over from an earlier test is shut down.
        VoiceNotifier.shutdown();
        EventDatabase.newEventCount = 0;
        EventDatabase.dateHeaderCount = 0;
        EventDatabase.duplicateCount = 0;
        AppSettings.appNames.clear();
        AppSettings.groupApp.clear();
        AppSettings.linesMap.clear();
        AppSettings.showInAppViewMap.clear();
        AppSettings.ignoreMap.clear();
        AppSettings.appClasses.clear();
        AppSettings.notificationEnabled.clear();
        AppSettings.doNotDisturb = "OFF";
        // Runs after the settings maps and flags are cleared, so the config read from this test's
        // database starts from those defaults.
        new EventDatabase(context).loadConfig();
    }
}
