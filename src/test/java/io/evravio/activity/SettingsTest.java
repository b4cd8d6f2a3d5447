/*
 * Robolectric tests of the settings screen (Config), reached the way a user reaches it:
 * HomeActivity's settings button, then the first popup item. setUp installs fake apps with labels,
 * icons and the intents they answer, resets TestState and empties the muted list. Tests seed
 * events, open settings, click switches, row switches and pickers, and check what lands in
 * EventDatabase, the ONEAPP preferences, AppSettings statics, NotificationCache and the timeline
 * after backHome. settle must follow anything that starts background loading. tearDown destroys
 * whichever controllers a test left open.
 */
package io.evravio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.rm.rmswitch.RMTristateSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import app.timeline.AppSettings;
import app.timeline.EventDatabase;
import app.timeline.EventDatabaseHelper;
import app.timeline.NotificationCache;
import app.timeline.NotificationItem;
import app.timeline.VoiceNotifier;
import io.evravio.HomeActivity;
import io.evravio.TestState;
import io.evravio.fragments.TimeLine;
import io.evravio.fragments.TimelineTabTest;
import io.evravio.voice.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Four apps answer this share intent, but only the supported ones are expected as settings
     * rows; Notes answers it and never appears.
     */
    static final Intent SHARE = new Intent(Intent.ACTION_SEND).setType("text/plain");

    Context context;
    SharedPreferences prefs;
    ActivityController<HomeActivity> home;
    ActivityController<Config> settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
        // Written before the installs and the reset, so every test starts with the same
        // installation time.
        prefs.edit().putString("INSTALLATION_TIME", "2000-01-01 00:00:00").apply();
        install("com.whatsapp", "WhatsApp", SHARE);
        install("com.Slack", "Slack", SHARE);
        install("com.google.android.apps.messaging", "Messages", SHARE);
        install("com.example.notes", "Notes", SHARE);
        // Dialer answers ACTION_DIAL rather than SHARE, and the expected settings rows include
        // Phone.
        install("com.android.dialer", "Dialer", new Intent(Intent.ACTION_DIAL));
        TestState.reset(context);
        // The muted conversations are a static list on UnSubscribed, so a fresh list keeps one
        // test's mutes out of the next.
        UnSubscribed.mutedConversations = new ArrayList<>();
    }

    @After
    public void tearDown() {
        // Settings is torn down before home, the reverse of the order they were built. Either may
        // be null when a test never opened it or already closed it in backHome.
        if (settings != null) settings.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
    }

    /** An app on the phone: its package, label, icon and the intent it answers. */
    void install(String pkg, String label, Intent answers) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is what the package manager reports as the label, so the row names in
        // settings match these strings.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        // Every app gets a ColorDrawable icon, which is what the muted-conversation test looks for
        // in its row image.
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        // The package manager now resolves answers to an activity named pkg + ".Main" inside that
        // package.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(answers, resolve);
    }

    /** Waits (bounded) for the app's worker threads, then runs what they posted to the UI. */
    static void settle() throws InterruptedException {
        boolean waited = true;
        // Runs up to four rounds. Each round runs what is queued on the main looper, then joins
        // every live thread whose name starts with Thread-, waiting at most 5 s per thread. A
        // round that finds no such thread ends the loop; otherwise the next round runs what those
        // threads posted, which may start more threads.
        for (int round = 0; round < 4 && waited; round++) {
            ShadowLooper.idleMainLooper();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads made with a plain new Thread() get default names beginning with Thread-,
                // and this name test relies on that.
                if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
                    thread.join(5000);
                    waited = true;
                }
            }
        }
        // Even after the fourth round, joined threads may have posted work, so one last idle runs
        // it.
        ShadowLooper.idleMainLooper();
    }

    void seed(String pkg, String user, String text) {
        NotificationItem item = new NotificationItem();
        item.name = pkg;
        item.contentTitle = user;
        item.summaryText = text;
        // Each seeded event is in the text group and stamped with the current time.
        item.group = "text";
        item.contentText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // ticker keeps only the text before the first space, which is the yyyy-MM-dd day part of
        // contentText.
        item.ticker = item.contentText.split(" ")[0];
        new EventDatabase(context).saveEvent(item);
    }

    HomeActivity startHome() throws Exception {
        // setup takes the activity through create, start and resume. The controller is kept in
        // home so that openSettings, backHome and tearDown reuse it.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        return home.get();
    }

    /** Home, its settings button, the first menu item "Settings". */
    Config openSettings() throws Exception {
        // Home is started only when no earlier step of the test started it.
        HomeActivity activity = home == null ? startHome() : home.get();
        activity.findViewById(R.id.btn_settings).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Checking the title makes sure item 0 is really Settings before it is clicked.
        assertEquals("Settings", menu.getMenu().getItem(0).getTitle().toString());
        // The listener stored by the popup shadow is called directly, as a tap on the item would
        // call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Home is paused and stopped as it would be behind the new screen, so backHome can restart
        // it and its resume runs again.
        home.pause().stop();
        // Config is built from the exact intent home started, so any extras home put on it reach
        // the screen.
        settings = Robolectric.buildActivity(Config.class, shadowOf(activity).getNextStartedActivity()).setup();
        return settings.get();
    }

    void backHome() throws Exception {
        settings.pause().stop().destroy();
        // Clearing the field keeps tearDown from destroying settings a second time.
        settings = null;
        // restart, start and resume is the return path to the stopped home. settle lets any reload
        // this starts finish before the test reads the timeline.
        home.restart().start().resume();
        settle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Switch switchOf(Config config, int id) {
        return (Switch) config.findViewById(id);
    }

    /** The states of the settings switches, in screen order (all, system, empty, one-click, past, dnd, alarm). */
    static String switches(Config config) {
        StringBuilder states = new StringBuilder();
        for (int id : new int[]{R.id.all_switch, R.id.sys_switch, R.id.null_switch, R.id.chatHead_switch,
                R.id.past_events_swi, R.id.tts_switch, R.id.notification_switch}) {
            // One character per switch. For example, 0101110 means that system, one-click, past
            // and do-not-disturb are on.
            states.append(switchOf(config, id).isChecked() ? '1' : '0');
        }
        return states.toString();
    }

    static View row(Config config, String name) {
        LinearLayout list = config.findViewById(R.id.app_list_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row is matched on the exact text of its name label. The method returns null when
            // no row matches.
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** TblApp's showInAppView, App_Notification and Extra1 (read aloud) of a package. */
    String storedApp(String pkg) {
        // The query assumes pkg has a TblApp row. The three columns are joined with slashes, so
        // "true/true/false" is an app shown but not read aloud.
        Cursor c = new EventDatabaseHelper(context).getReadableDatabase().rawQuery(
                "SELECT showInAppView, App_Notification, Extra1 FROM TblApp WHERE App_Class=?", new String[]{pkg});
        c.moveToFirst();
        String stored = c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2);
        c.close();
        return stored;
    }

    String setting(String key) {
        return new EventDatabase(context).getSetting(key);
    }

    /** The headlines the timeline shows (a null is the row that loads older events). */
    static String timeline() {
        StringBuilder texts = new StringBuilder();
        // The loop iterates a copy of tempList, not the shared list itself. A null entry adds an
        // empty field, so Ann's text followed by the load-older row reads "lunch?||".
        for (NotificationItem item : new ArrayList<>(NotificationCache.tempList)) {
            texts.append(item == null ? "" : item.summaryText).append('|');
        }
        return texts.toString();
    }

    @Test
    public void settingsShowWhatIsStored() throws Exception {
        HashMap<String, String> stored = new HashMap<>();
        // The history date and the look-ahead text are expected back verbatim inside the two
        // labels.
        stored.put("EVENT_HISTORY", "01/02/2024");
        stored.put("EVENT_LOOKAHEAD", "12 Days");
        stored.put("SHOW_SYSTEM_EVENTS", "ON");
        stored.put("SHOW_EMPTY_EVENTS", "OFF");
        stored.put("ONE_CLICK_LAUNCH", "ON");
        stored.put("SHOW_ALL_EVENTS", "OFF");
        EventDatabase database = new EventDatabase(context);
        database.saveSettings(stored);
        // Slack with notifications off gives a Hide row, and WhatsApp with Extra1 false gives a
        // Show row. The other rows keep Read aloud.
        database.setAppNotification("com.Slack", "false");
        database.setAppExtra("com.whatsapp", "false");
        // Past events, do-not-disturb and alarm ring are kept in the ONEAPP preferences, not in
        // the database.
        prefs.edit().putString("Show_past_calendar_events", "ON").putString("do_not_disturb", "ON")
                .putString("alarm_ring_switch", "OFF").apply();
        // A second reset after storing, so the screen opens on these values rather than on what
        // the first reset saw.
        TestState.reset(context);

        Config config = openSettings();
        assertEquals("Event History   :  01/02/2024", text(config, R.id.history));
        assertEquals("Check upcoming events  :  12 Days", text(config, R.id.look_ahead));
        // Read in screen order: all OFF gives 0, system ON 1, empty OFF 0, one-click ON 1, past ON
        // 1, do-not-disturb ON 1 and alarm OFF 0.
        assertEquals("0101110", switches(config));
        // With do-not-disturb on, the alarm switch is clickable. The do-not-disturb test shows
        // that it is not clickable while do-not-disturb is off.
        assertTrue(switchOf(config, R.id.notification_switch).isClickable());

        // supported share targets (Google Messages as SMS; Notes is not supported), Phone, Calendar
        LinearLayout list = config.findViewById(R.id.app_list_layout);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes its name, its tristate state and its mode text, for example
            // "WhatsApp 1 Show".
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " "
                    + ((RMTristateSwitch) row.findViewById(R.id.switch_triState)).getState() + " "
                    + ((TextView) row.findViewById(R.id.txt_msgState)).getText());
        }
        // The expected rows are in name order. States 2, 1 and 0 go with Read aloud, Show and
        // Hide.
        assertEquals(Arrays.asList("Calendar 2 Read aloud", "Messages 2 Read aloud", "Phone 2 Read aloud",
                "Slack 0 Hide", "WhatsApp 1 Show"), rows);
        assertNotNull(((ImageView) row(config, "WhatsApp").findViewById(R.id.img)).getDrawable());
    }

    @Test
    public void switchAndPickerChangesAreStoredAndReadBackOnTheNextOpen() throws Exception {
        Config config = openSettings();
        // From a fresh state only the all-events switch is on.
        assertEquals("1000000", switches(config));
        // Each of the seven switches is clicked once. Turning do-not-disturb on also checks the
        // alarm switch, so the alarm's own click leaves it off, and the result reads 0111110.
        for (int id : new int[]{R.id.all_switch, R.id.sys_switch, R.id.null_switch, R.id.chatHead_switch,
                R.id.past_events_swi, R.id.tts_switch, R.id.notification_switch}) {
            switchOf(config, id).performClick();
        }
        // Turning do-not-disturb on opens an explanation dialog. Dismissing it makes the next
        // latest dialog the picker.
        ShadowDialog.getLatestDialog().dismiss();

        config.findViewById(R.id.look_ahead).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker days = picker.findViewById(R.id.numberPicker1);
        assertEquals(0, days.getMinValue());
        assertEquals(30, days.getMaxValue());
        // The look-ahead picker spans 0 to 30 days and starts at 3 when nothing is stored.
        assertEquals(3, days.getValue());
        days.setValue(30);
        picker.findViewById(R.id.set).performClick();
        assertFalse(picker.isShowing());

        config.findViewById(R.id.history).performClick();
        // The looper is idled so that anything the click posted, such as showing the date dialog,
        // has run before the dialog is fetched.
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is the fifth month. The label shows
        // day/month/year, and historyStartDate shows year-month-day.
        date.updateDate(2023, 4, 6);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Event History   :  06/05/2023", text(config, R.id.history));
        assertEquals("2023-05-06", AppSettings.historyStartDate);

        assertEquals("30 Days", setting("EVENT_LOOKAHEAD"));
        assertEquals("06/05/2023", setting("EVENT_HISTORY"));
        // SHOW_ALL_EVENTS went from ON to OFF; the other three went from OFF to ON.
        assertEquals("OFF/ON/ON/ON", setting("SHOW_ALL_EVENTS") + "/" + setting("SHOW_SYSTEM_EVENTS") + "/"
                + setting("SHOW_EMPTY_EVENTS") + "/" + setting("ONE_CLICK_LAUNCH"));
        // Past events and do-not-disturb ended ON, and the alarm ended OFF for the reason traced
        // above.
        assertEquals("ON/ON/OFF", prefs.getString("Show_past_calendar_events", "") + "/"
                + prefs.getString("do_not_disturb", "") + "/" + prefs.getString("alarm_ring_switch", ""));
        // configChanged stays set until home reloads. The look-ahead test sees it cleared after
        // backHome.
        assertTrue(Config.configChanged);

        backHome();
        // Resetting before reopening makes the screen read the values back from storage, not from
        // what the last screen left in memory.
        TestState.reset(context);
        Config again = openSettings();
        assertEquals("0111110", switches(again));
        assertEquals("Check upcoming events  :  30 Days", text(again, R.id.look_ahead));
        assertEquals("Event History   :  06/05/2023", text(again, R.id.history));
    }

    /** The calendar: one event five days ahead. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * START is fixed once, when the class loads: 5 × 24 × 3600 × 1000 = 432,000,000 ms after
         * that moment.
         */
        static final long START = System.currentTimeMillis() + 5L * 24 * 3600 * 1000;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The event is returned only when the URI's last segment, read as milliseconds, is at
            // least START; otherwise the cursor is empty.
            if (Long.parseLong(uri.getLastPathSegment()) >= START) {
                // The values follow the projection's column order, which the querying code
                // supplies. The event lasts 3,600,000 ms, one hour.
                cursor.addRow(new Object[]{"Dentist", "", START, START + 3600000, 1, null, null, null, 7});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aLongerLookAheadReloadsTheTimelinesUpcomingEvents() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Config config = openSettings();
        // The default look-ahead of 3 days ends before an event five days away, so nothing is
        // loaded yet.
        assertTrue(TimeLine.calendarEvents.isEmpty());

        config.findViewById(R.id.look_ahead).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(7);
        picker.findViewById(R.id.set).performClick();
        backHome();

        assertEquals("Dentist", TimeLine.calendarEvents.get(0).contentTitle);
        // Home's reload clears configChanged again.
        assertFalse(Config.configChanged);
    }

    /** The texts of the main list from its first row on. */
    String upcoming() {
        RecyclerView list = home.get().findViewById(R.id.list_notification);
        TimelineTabTest.row(list, 0);
        return TimelineTabTest.text(list);
    }

    @Test
    public void theCalendarRowDecidesWhetherUpcomingEventsAreListed() throws Exception {
        Robolectric.setupContentProvider(TimelineTabTest.Calendars.class, "com.android.calendar");
        seed("com.whatsapp", "Bob", "hi there");
        startHome();
        // The timeline tests' calendar gives two events, shown under a header as the first row.
        assertTrue(upcoming().startsWith("2 Upcoming Events "));

        Config config = openSettings();
        // Clicking the row itself, not its switch, advances the mode: from Read aloud the next
        // mode is Hide.
        row(config, "Calendar").performClick();
        assertEquals("Hide", ((TextView) row(config, "Calendar").findViewById(R.id.txt_msgState)).getText().toString());
        backHome();
        // The failure message carries the list text. With Calendar hidden the header goes, while
        // the seeded message stays.
        assertFalse(upcoming(), upcoming().contains("Upcoming"));
        assertTrue(upcoming().contains("hi there"));

        // A second click advances Calendar to Show, which is enough to list upcoming events again.
        row(openSettings(), "Calendar").performClick();
        backHome();
        assertTrue(upcoming().startsWith("2 Upcoming Events "));
    }

    @Test
    public void aRowSwitchCyclesHideShowReadAloudAndVoiceNotifierFollows() throws Exception {
        Config config = openSettings();
        View whatsApp = row(config, "WhatsApp");
        RMTristateSwitch rowSwitch = whatsApp.findViewById(R.id.switch_triState);
        TextView mode = whatsApp.findViewById(R.id.txt_msgState);
        assertEquals(RMTristateSwitch.STATE_RIGHT, rowSwitch.getState());

        // Each click advances one mode: Read aloud, then Hide, then Show. Clicking the row from
        // Show brings back Read aloud. The stored columns read
        // showInAppView/App_Notification/Extra1 at each step.
        rowSwitch.performClick();
        assertEquals("Hide", mode.getText().toString());
        assertEquals("false/false/false", storedApp("com.whatsapp"));
        rowSwitch.performClick();
        assertEquals("Show", mode.getText().toString());
        assertEquals("true/true/false", storedApp("com.whatsapp"));
        whatsApp.performClick();
        assertEquals(RMTristateSwitch.STATE_RIGHT, rowSwitch.getState());
        assertEquals("Read aloud", mode.getText().toString());
        assertEquals("true/true/true", storedApp("com.whatsapp"));
        // Moving Slack from Read aloud to Hide drops it from both AppSettings lists at once,
        // before any reset.
        row(config, "Slack").findViewById(R.id.switch_triState).performClick();
        assertFalse(AppSettings.notificationEnabled.contains("com.Slack"));
        assertFalse(AppSettings.appClasses.contains("com.Slack"));

        // a fresh start reads the stored states back into the lists VoiceNotifier reads
        TestState.reset(context);
        // After the reset, WhatsApp is back in both lists and Slack in neither.
        assertTrue(AppSettings.notificationEnabled.contains("com.whatsapp"));
        assertTrue(AppSettings.appClasses.contains("com.whatsapp"));
        assertFalse(AppSettings.notificationEnabled.contains("com.Slack"));
        // A message from hidden Slack creates no new TextToSpeech, so the last instance stays the
        // same; WhatsApp's message creates a new one.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        NotificationItem message = new NotificationItem();
        message.name = "com.Slack";
        VoiceNotifier.processNotification(message, context);
        assertSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
        message.name = "com.whatsapp";
        VoiceNotifier.processNotification(message, context);
        assertNotSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void doNotDisturbStopsSpeechVibratesAndIsTurnedOffByAnAlarm() throws Exception {
        NotificationItem message = new NotificationItem();
        message.name = "com.whatsapp";
        // A message before settings opens creates the TextToSpeech that do-not-disturb must later
        // shut down.
        VoiceNotifier.processNotification(message, context);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Config config = openSettings();
        Switch dnd = switchOf(config, R.id.tts_switch);
        Switch alarm = switchOf(config, R.id.notification_switch);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // While do-not-disturb is off, the alarm switch cannot be clicked.
        assertFalse(alarm.isClickable());

        // Turning do-not-disturb on shuts speech down, vibrates once for 200 ms, enables and
        // checks the alarm switch, and saves ON in AppSettings and in the preferences.
        dnd.performClick();
        assertTrue(shadowOf(speech).isShutdown());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(alarm.isClickable());
        assertTrue(alarm.isChecked());
        assertEquals("ON", AppSettings.doNotDisturb);
        assertEquals("ON", prefs.getString("do_not_disturb", ""));
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals("OK, got it", ((TextView) explanation.findViewById(R.id.txt_ok)).getText().toString());
        explanation.findViewById(R.id.txt_ok).performClick();
        assertFalse(explanation.isShowing());

        dnd.performClick();
        // Turning it off vibrates with the pattern 0, 200, 100, 200: no delay, 200 ms on, 100 ms
        // off, 200 ms on.
        assertArrayEquals(new long[]{0, 200, 100, 200}, shadowOf(vibrator).getPattern());
        assertFalse(alarm.isClickable());
        assertFalse(alarm.isChecked());
        assertEquals("OFF/OFF", prefs.getString("do_not_disturb", "") + "/" + prefs.getString("alarm_ring_switch", ""));

        // on again; an alarm rings: VoiceNotifier turns do-not-disturb off and the screen follows
        dnd.performClick();
        // A deskclock item titled Alarm, passed through VoiceNotifier, turns do-not-disturb off,
        // and the open screen's two switches follow.
        NotificationItem ringing = new NotificationItem();
        ringing.name = "com.google.android.deskclock";
        ringing.contentTitle = "Alarm";
        VoiceNotifier.processNotification(ringing, context);
        assertFalse(dnd.isChecked());
        assertFalse(alarm.isChecked());
        assertEquals("OFF/OFF", prefs.getString("do_not_disturb", "") + "/" + prefs.getString("alarm_ring_switch", ""));
        dnd.performClick();
        assertEquals("ON", prefs.getString("do_not_disturb", ""));
        // Turning it on again opens no new explanation; the latest dialog is still the first one.
        assertSame(explanation, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAlarmWhileDoNotDisturbIsOffLeavesTheNextTurnOnToTheUser() throws Exception {
        Config config = openSettings();
        NotificationItem ringing = new NotificationItem();
        ringing.name = "com.google.android.deskclock";
        ringing.contentTitle = "Alarm";
        // Here the alarm arrives while do-not-disturb is already off, and the switch stays off.
        VoiceNotifier.processNotification(ringing, context);
        assertFalse(switchOf(config, R.id.tts_switch).isChecked());

        // The next turn-on behaves like any user turn-on: ON is stored and the alarm switch
        // becomes clickable.
        switchOf(config, R.id.tts_switch).performClick();
        assertEquals("ON", prefs.getString("do_not_disturb", ""));
        assertEquals("ON", AppSettings.doNotDisturb);
        assertTrue(switchOf(config, R.id.notification_switch).isClickable());
    }

    @Test
    public void withEveryAppHiddenTheStoredHistoryDateStillShowsAndIsKept() throws Exception {
        EventDatabase database = new EventDatabase(context);
        // Every app in appPackages is hidden, so after the reset appClasses is empty.
        for (String pkg : AppSettings.appPackages) {
            database.setAppNotification(pkg, "false");
        }
        String history = setting("EVENT_HISTORY");
        TestState.reset(context);
        assertTrue(AppSettings.appClasses.isEmpty());

        Config config = openSettings();
        assertEquals("Event History   :  " + history, text(config, R.id.history));
        // Changing one switch rewrites the settings, and the history date must come through
        // unchanged.
        switchOf(config, R.id.sys_switch).performClick();
        assertEquals(history, setting("EVENT_HISTORY"));
        assertEquals("ON", setting("SHOW_SYSTEM_EVENTS"));
    }

    void select(HomeActivity activity, String group) {
        ((ViewPager) activity.findViewById(R.id.home_pager)).setCurrentItem(1);
        // The pager is moved to its second page and the looper idled, so the conversation list is
        // in place.
        ShadowLooper.idleMainLooper();
        ExpandableListView list = activity.findViewById(R.id.list_conversations);
        // The group is matched by name, such as Ann. getFlatListPosition turns the group index
        // into the list position the long-click listener expects.
        for (int i = 0; i < NotificationCache.eventList.size(); i++) {
            if (NotificationCache.eventList.get(i).name.equals(group)) {
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                list.getOnItemLongClickListener().onItemLongClick(list, null, flat, 0);
            }
        }
    }

    @Test
    public void aMutedConversationLeavesTheTimelineUntilItIsUnmuted() throws Exception {
        seed("com.whatsapp", "Ann", "lunch?");
        seed("com.Slack", "Bob", "build is green");
        HomeActivity activity = startHome();
        assertTrue(timeline().contains("lunch?"));

        select(activity, "Ann");
        // Long-pressing a conversation shows the mute button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_mute).getVisibility());
        activity.findViewById(R.id.btn_mute).performClick();
        // Muting changes the timeline through background work, and settle waits for it. Only Ann's
        // event should then leave the list.
        settle();
        assertFalse(timeline().contains("lunch?"));
        assertTrue(timeline().contains("build is green"));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_mute).getVisibility());

        Config config = openSettings();
        // The UnSubscribe entry starts the muted list. It is built from the intent settings
        // started.
        config.findViewById(R.id.UnSubscribe).performClick();
        UnSubscribed muted = Robolectric.buildActivity(UnSubscribed.class,
                shadowOf(config).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Muted conversations", text(muted, R.id.title));
        RecyclerView rows = muted.findViewById(R.id.view_user);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        // The row image is a ColorDrawable, the kind of icon install gives every app.
        assertTrue(((ImageView) row.findViewById(R.id.img_profile)).getDrawable() instanceof ColorDrawable);

        // Unmuting removes the row at once. After home restarts, both events are back on the
        // timeline.
        row.findViewById(R.id.txt_subscribe).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, rows.getChildCount());
        backHome();
        assertTrue(timeline().contains("lunch?"));
        assertTrue(timeline().contains("build is green"));
    }

    @Test
    public void deletingASelectedConversationRemovesItsEvents() throws Exception {
        seed("com.whatsapp", "Ann", "lunch?");
        seed("com.Slack", "Bob", "build is green");
        HomeActivity activity = startHome();
        // Long-pressing Bob's conversation and deleting it removes only his event.
        select(activity, "Bob");
        activity.findViewById(R.id.btn_delete).performClick();
        settle();
        assertTrue(timeline().contains("lunch?"));
        assertFalse(timeline().contains("build is green"));
        // The database now holds only Ann's event.
        assertEquals(1, new EventDatabase(context).getEventCount());
    }
}
