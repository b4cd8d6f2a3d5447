/*
 * Exercises EventDatabase and the stores built on it against Robolectric's SQLite. Events enter
 * through saveEvent or NotificationParser. They are read back as paged lists with date headers,
 * with muted senders left out, as per-contact day pages, and as week, month and year groupings.
 * Settings, localized texts and calendar-provider reads are checked as well. setUp resets shared
 * state through TestState and puts the installation time at 00:00:01 today. save stores an item
 * and then rewrites its stored date with SQL, which places events on any day. In most asserts,
 * items with read set are headers and the others are events.
 */
package app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import io.evravio.TestState;

/** The data layer as the app uses it: events saved by saveEvent, read back by the lists. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    Context context;
    EventDatabase database;
    /**
     * An English locale keeps the day strings the same on every device locale.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestState.reset(context);
        // Events of today before 00:00:01 fall before installation and are rejected.
        context.getSharedPreferences("ONEAPP", 0).edit().putString("INSTALLATION_TIME", day(0) + " 00:00:01").commit();
        database = new EventDatabase(context);
    }

    /**
     * Positive values go back in time and negative values go forward; for example, day(-1) is
     * tomorrow.
     */
    static String day(int daysAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -daysAgo);
        return DAY.format(date.getTime());
    }

    /** An item as NotificationParser builds it, posted today at time. */
    static NotificationItem item(String app, String sender, String text, String time) {
        NotificationItem item = new NotificationItem();
        item.name = app;
        item.contentTitle = sender;
        item.category = sender;
        item.summaryText = text;
        // contentText and sender carry today's date plus time. ticker carries the date alone, and
        // the other fields are fixed whatever the date.
        item.contentText = day(0) + " " + time;
        item.sender = item.contentText;
        item.ticker = day(0);
        item.address = "MON,1";
        item.company = "January";
        item.group = "text";
        return item;
    }

    /** Saves the item today, then moves the stored row to date (yyyy-MM-dd), as if saved that day. */
    long save(String app, String sender, String text, String time, String date) {
        long id = database.saveEvent(item(app, sender, text, time));
        // SQLite's substr is 1-based, so substr(Event_Timestamp, 11) keeps " 09:30:00" after the
        // ten-character date. For example, date 2024-01-02 then gives "2024-01-02 09:30:00".
        database.db.execSQL("UPDATE TblEvents SET Event_Date=?, Event_Timestamp=? || substr(Event_Timestamp, 11) WHERE id=?",
                new Object[] {date, date, id});
        return id;
    }

    int rows() {
        return database.getEventCount();
    }

    @Test
    public void savedEventsReadBackWithDateHeadersAfterTheirRows() {
        assertTrue(save("com.android.mms", "Ann", "see you", "09:30:00", day(0)) > 0);
        save("com.skype.raider", "Bob", "call me", "09:40:00", day(0));
        save("com.android.mms", "Ann", "yesterday's", "10:00:00", day(1));
        save("com.android.mms", "Cid", "older", "11:00:00", day(3));

        // Rows come newest day first and newest first within a day, with each day's header after
        // its rows: Bob 09:40, Ann 09:30, TODAY, Ann yesterday, YESTERDAY. Cid's day, three days
        // back, ends the page with no header.
        ArrayList<NotificationItem> list = database.queryEvents(EventQueries.getEventPageSql(0, 20), true, false);
        String[] titles = {"Bob", "Ann", "TODAY", "Ann", "YESTERDAY", "Cid"};
        assertEquals(titles.length, list.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.get(i).contentTitle);
            assertEquals(titles[i].endsWith("DAY"), list.get(i).read);
        }
        NotificationItem ann = list.get(1);
        assertEquals("com.android.mms", ann.name);
        assertEquals("see you", ann.summaryText);
        assertEquals(day(0), ann.ticker);
        // Timestamps come back reformatted through DateFormats rather than as stored.
        assertEquals(DateFormats.reformatDateTime(day(0) + " 09:30:00"), ann.contentText);
        assertEquals(2, EventDatabase.dateHeaderCount);
    }

    @Test
    public void onlyNewEventsOfTodayAfterInstallationAreStored() throws Exception {
        Notification notification = new Notification.Builder(context).setContentTitle("Ann").setContentText("hello")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setWhen(System.currentTimeMillis()).build();
        StatusBarNotification posted = new StatusBarNotification("com.android.mms", "com.android.mms", 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // The parser saves the posted notification, and posting the same one again adds no row.
        NotificationParser.buildNotificationInfo(posted, context, false);
        assertEquals(1, rows());
        NotificationParser.buildNotificationInfo(posted, context, false);
        assertEquals(1, rows());

        // A time of 00:00:00 is before the 00:00:01 installation, and tomorrow's date is not
        // today, so saveEvent returns -1 for both.
        assertEquals(-1, database.saveEvent(item("com.android.mms", "Ann", "too early", "00:00:00")));
        NotificationItem tomorrow = item("com.android.mms", "Ann", "not today", "10:00:00");
        tomorrow.contentText = day(-1) + " 10:00:00";
        assertEquals(-1, database.saveEvent(tomorrow));
        assertEquals(1, rows());
    }

    @Test
    public void aMutedSendersEventsAreLeftOut() {
        save("com.android.mms", "Ann", "one", "09:00:00", day(0));
        save("com.android.mms", "Bob", "two", "09:10:00", day(0));
        AppItem ann = new AppItem();
        ann.name = "Ann";
        ann.packageName = "com.android.mms";
        // Marks Ann of com.android.mms as unsubscribed. Her new event is not stored, her earlier
        // one drops out of the page, and she is listed as muted.
        database.setUserExtra(ann, "UnSubscribe");

        database.saveEvent(item("com.android.mms", "Ann", "three", "09:20:00"));
        assertEquals(2, rows());
        ArrayList<NotificationItem> list = database.queryEvents(EventQueries.getEventPageSql(0, 20), true, false);
        assertEquals(1, list.size());
        assertEquals("Bob", list.get(0).contentTitle);
        ArrayList<AppItem> muted = database.loadUsers(EventQueries.getUnsubscribedUsersSql());
        assertEquals(1, muted.size());
        assertEquals("Ann", muted.get(0).name);
    }

    @Test
    public void aConversationPagesBackwardsByDays() {
        save("com.android.mms", "Ann", "a", "09:00:00", day(0));
        save("com.android.mms", "Ann", "b", "10:00:00", day(0));
        save("com.android.mms", "Ann", "c", "10:00:00", day(2));
        save("com.android.mms", "Ann", "d", "10:00:00", day(10));
        save("com.android.mms", "Ann", "e", "10:00:00", day(40));
        String history = day(30);
        // EVENT_HISTORY is kept as dd/MM/yyyy; for example, 2024-03-15 becomes "15/03/2024".
        // TestState.reset then reloads it.
        database.db.execSQL("UPDATE TblSetting SET EVENT_HISTORY=?", new Object[] {
                history.substring(8) + "/" + history.substring(5, 7) + "/" + history.substring(0, 4)});
        TestState.reset(context);
        AppItem ann = database.loadUsers("SELECT * FROM TblUser").get(0);

        // Today's page holds a header, one item grouping a and b as two children, and a closing
        // header.
        ArrayList<NotificationItem> today = database.loadTimelineEvents(ann, "XP", "");
        assertEquals(3, today.size());
        assertTrue(today.get(0).read && today.get(2).read);
        assertEquals(2, today.get(1).children.size());

        // Paging from yesterday reaches c, two days back, and paging from day 3 reaches d. From
        // day 11 nothing is returned, because e, 40 days back, is before the 30-day history start.
        ArrayList<NotificationItem> page = database.loadTimelineEvents(ann, "SU", day(1));
        assertEquals(2, page.size());
        assertTrue(page.get(0).read);
        assertEquals("c", page.get(1).summaryText);
        page = database.loadTimelineEvents(ann, "SU", day(3));
        assertEquals("d", page.get(1).summaryText);
        assertEquals(0, database.loadTimelineEvents(ann, "SU", day(11)).size());
        // The last notification's day without events of hers pages back from the day before it.
        ApiUrls.lastNotification = item("com.android.mms", "Ann", "", "00:00:00");
        ApiUrls.lastNotification.ticker = day(1);
        // With the last notification's ticker set to yesterday, the "TODAY" mode returns c like
        // the page from yesterday.
        assertEquals("c", database.loadTimelineEvents(ann, "TODAY", "").get(1).summaryText);
    }

    @Test
    public void settingsAndTextsComeBackAtTheNextStart() {
        // With no texts saved, the built-in English text is returned.
        assertEquals("Next", LocalizedText.getText("NextLabel"));
        HashMap<String, String> settings = new HashMap<>();
        settings.put("EVENT_HISTORY", "01/02/2024");
        settings.put("EVENT_LOOKAHEAD", "5 days");
        settings.put("SHOW_SYSTEM_EVENTS", "ON");
        settings.put("SHOW_EMPTY_EVENTS", "ON");
        settings.put("ONE_CLICK_LAUNCH", "ON");
        settings.put("SHOW_ALL_EVENTS", "OFF");
        database.saveSettings(settings);
        database.setAppNotification("com.whatsapp", "false");
        database.setAppExtra("com.skype.raider", "false");
        TestState.reset(context);

        // The history date is kept as entered and also converted to yyyy-MM-dd, turning
        // "01/02/2024" into "2024-02-01".
        assertEquals("01/02/2024", AppSettings.eventHistory);
        assertEquals("2024-02-01", AppSettings.historyStartDate);
        assertEquals("5 days", AppSettings.eventLookahead);
        assertEquals("ON ON ON OFF", AppSettings.showSystemEvents + " " + AppSettings.showEmptyEvents + " "
                + AppSettings.oneClickLaunch + " " + AppSettings.showAllEvents);
        // After the reload, WhatsApp is out of appClasses, with "false" in showInAppViewMap, but
        // stays in notificationEnabled. Skype stays in appClasses but is out of
        // notificationEnabled.
        assertFalse(AppSettings.appClasses.contains("com.whatsapp"));
        assertEquals("false", AppSettings.showInAppViewMap.get("com.whatsapp"));
        assertTrue(AppSettings.appClasses.contains("com.skype.raider"));
        assertFalse(AppSettings.notificationEnabled.contains("com.skype.raider"));
        assertTrue(AppSettings.notificationEnabled.contains("com.whatsapp"));
        assertEquals("WhatsUp", AppSettings.appNames.get("com.whatsapp"));

        HashMap<String, String> texts = new HashMap<>();
        texts.put("NextLabel", "Weiter");
        texts.put("SkipLabel", "Überspringen");
        database.saveLanguage(texts);
        // Saved texts come back as an equal map.
        assertEquals(texts, database.loadLanguage());
    }

    /** The calendar, as the phone's calendar provider answers an instances query. */
    public static class CalendarProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns the same two rows for any query: Lunch, then Standup, both tomorrow at :30.
            // Each row has nine positional values, so the projection must name nine columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[] titles = {"Lunch", "Standup"};
            int[] hours = {12, 9};
            for (int i = 0; i < 2; i++) {
                Calendar start = Calendar.getInstance();
                start.add(Calendar.DATE, 1);
                start.set(Calendar.HOUR_OF_DAY, hours[i]);
                start.set(Calendar.MINUTE, 30);
                start.set(Calendar.SECOND, 0);
                cursor.addRow(new Object[] {titles[i], null, start.getTimeInMillis(), null, i, null, null, null, i});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void upcomingCalendarEventsComeInTimeOrder() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        ArrayList<NotificationItem> events = new CalendarEventReader(context).getUpcomingEvents();
        assertEquals(2, events.size());
        // The provider lists Lunch first, but the reader orders events by start, which puts
        // Standup at 09:30 ahead of Lunch at 12:30.
        assertEquals("Standup", events.get(0).contentTitle);
        assertEquals(day(-1) + " 09:30:00", events.get(0).contentText);
        assertEquals(day(-1) + " 12:30:00", events.get(1).contentText);
        assertEquals("calender", events.get(1).group);
    }

    /** Two series, every second week, whose first start was four days ago; the instances carry it. */
    public static class RecurringProvider extends CalendarProvider {
        /**
         * Static so that the test can derive the expected next start from the same instant the
         * provider used.
         */
        static Calendar started;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            started = Calendar.getInstance();
            // The first start is four days ago, one hour later than now.
            started.add(Calendar.DATE, -4);
            started.add(Calendar.HOUR_OF_DAY, 1);
            // A two-letter uppercase weekday for BYDAY, for example "TU" for Tuesday.
            String weekday = new SimpleDateFormat("EE", Locale.ENGLISH).format(started.getTime()).substring(0, 2).toUpperCase();
            // Both rows repeat every second week: one with a weekday, a week start and a count of
            // 10, and one with frequency and interval only.
            cursor.addRow(new Object[] {"Review", null, started.getTimeInMillis(), null, 0, null,
                    "FREQ=WEEKLY;INTERVAL=2;BYDAY=" + weekday + ";WKST=SU;COUNT=10", null, 0});
            cursor.addRow(new Object[] {"Retro", null, started.getTimeInMillis(), null, 1, null, "FREQ=WEEKLY;INTERVAL=2", null, 1});
            return cursor;
        }
    }

    @Test
    public void recurringEventsShowTheirNextOccurrence() {
        // With a 14-day lookahead, the next occurrence falls inside the window at start + 14 days,
        // which is ten days from now.
        AppSettings.eventLookahead = "14 days";
        Robolectric.setupContentProvider(RecurringProvider.class, "com.android.calendar");
        ArrayList<NotificationItem> events = new CalendarEventReader(context).getUpcomingEvents();
        Calendar next = RecurringProvider.started;
        // Mutates the shared start to the expected next occurrence.
        next.add(Calendar.DATE, 14);
        assertEquals(2, events.size());
        for (NotificationItem event : events) {
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(next.getTime()), event.contentText);
            // address is the weekday and day of month in uppercase; for example, a Wednesday the
            // 17th gives "WED,17".
            assertEquals(new SimpleDateFormat("EEE,d", Locale.ENGLISH).format(next.getTime()).toUpperCase(), event.address);
        }
    }

    @Test
    public void weekMonthAndYearStoresGroupEventsUnderTheirHeaders() {
        // The dates span weeks beginning Sunday: Sat 30 Dec 2023, Tue 2 Jan and Wed 3 Jan (twice)
        // in the 31 Dec week, and Sat 10 Feb 2024.
        save("com.android.mms", "Ann", "a", "09:00:00", "2023-12-30");
        save("com.android.mms", "Ann", "b", "09:00:00", "2024-01-02");
        save("com.skype.raider", "Bob", "c", "09:00:00", "2024-01-03");
        save("com.android.mms", "Cid", "d", "10:00:00", "2024-01-03");
        save("com.android.mms", "Ann", "e", "09:00:00", "2024-02-10");

        WeekEventStore week = new WeekEventStore(context);
        week.open();
        ArrayList<NotificationItem> weeks = week.loadEvents(0, 3);
        // The next offset subtracts the headers read so far, so it counts events only, and the
        // second call continues after c.
        weeks.addAll(week.loadEvents(weeks.size() - WeekEventStore.headerCount, 10));
        week.close();
        // Each week's header comes before its events, which run newest first.
        String[] rows = {"04 Feb - 10 Feb 2024", "e", "31 Dec - 06 Jan 2024", "d", "c", "b", "24 Dec - 30 Dec 2023", "a"};
        assertEquals(rows.length, weeks.size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], weeks.get(i).read ? weeks.get(i).contentTitle : weeks.get(i).summaryText);
        }
        assertEquals(3, WeekEventStore.headerCount);

        MonthViewDatabase month = new MonthViewDatabase(context);
        month.open();
        // Sections for January 2024. The asserts fix their shape: the WED section first, with
        // count 3 and two items, then one whose summary is 2024-01-02, then an unread one carrying
        // the month name.
        ArrayList<ThreadInfo> days = month.buildMonthSections(EventQueries.getMonthEventsSql("January 2024"), new ArrayList<NotificationItem>());
        month.close();
        assertEquals(3, days.size());
        assertEquals(3, days.get(0).count);
        assertEquals("WED", days.get(0).name);
        assertEquals(2, days.get(0).items.size());
        assertEquals("2024-01-02", days.get(1).summary);
        assertTrue(days.get(2).unread);
        assertEquals("January 2024", days.get(2).subject);

        MonthEventStore year = new MonthEventStore(context);
        year.open();
        ArrayList<ExtraData> years = year.loadMonths();
        year.close();
        // Month cards run newest first, with each year's card after its months. valid selects
        // whether the label is read from type or from id.
        String[] cards = {"February 2024", "January 2024", "2024", "December 2023", "2023"};
        assertEquals(cards.length, years.size());
        for (int i = 0; i < cards.length; i++) {
            assertEquals(cards[i], years.get(i).valid ? years.get(i).type : years.get(i).id);
        }
        // January 2024's card counts events per package: two from com.android.mms (b and d) and
        // one from com.skype.raider (c).
        assertEquals("{com.android.mms=2, com.skype.raider=1}", years.get(1).attributes.toString());
    }
}
