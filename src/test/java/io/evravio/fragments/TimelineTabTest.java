/*
 * Robolectric tests for the home screen's timeline tab: main list, upcoming calendar card, search,
 * selection and delete, month, year, day and week views, tips, paging, and reply actions. Each
 * test stores events through save into EventDatabase, then starts HomeActivity with home(), which
 * polls until NotificationCache.pendingList is filled and TimeLine.isLoadingList is false. Loading
 * runs off the main thread while the main looper only runs when idled, so await, settle and idle
 * advance the looper between steps. Static state such as NotificationCache lists,
 * HomeActivity.currentScreen and MainListAdapter.selectedItems is shared between the app and the
 * assertions. TestState.reset runs before each test.
 */
package io.evravio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.wooplr.spotlight.SpotlightView;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.timeline.EventDatabase;
import app.timeline.LocalNotifier;
import app.timeline.YearViewAdapter;
import app.timeline.NotificationCache;
import app.timeline.NotificationItem;
import app.timeline.MainListAdapter;
import app.timeline.WeekViewAdapter;
import io.evravio.HomeActivity;
import io.evravio.TestState;
import io.evravio.activity.YouTubeActivity;
import io.evravio.voice.R;

/**
 * The timeline tab run from the home screen, on events stored through EventDatabase.saveEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTabTest {

    Context context;
    /**
     * The "ONEAPP" preferences. Tests seed flags such as ShowUpComing here and read back what the
     * app writes.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The reset runs before the preference writes below, so the seeded values are set after
        // it.
        TestState.reset(context);
        prefs = context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
        // do not disturb: nothing is read aloud (each spoken event waits 3 s)
        prefs.edit().putString("INSTALLATION_TIME", "2000-01-01 00:00:00")
                .putString("do_not_disturb", "ON").commit();
    }

    /** Drops a library singleton (Picasso's picture loader outlives a test). */
    static void forget(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the given class, not its superclasses, so the static
        // field must be declared on type itself or NoSuchFieldException is thrown.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver argument is null because the field is static. Clearing it lets a new
        // singleton be installed.
        field.set(null, null);
    }

    /** An event at hour:minute, days back (the store keeps other days' events of Viber only). */
    long save(String pkg, String sender, String text, int daysBack, int hour, int minute, Bitmap photo) {
        // The day is moved back first and the hour and minute are set on that day. Calendar is
        // lenient, so a minute of 60 or more would roll into the next hour, which is why callers
        // pass i % 60.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, -daysBack);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        NotificationItem item = new NotificationItem();
        item.name = pkg;
        item.contentTitle = sender;
        item.summaryText = text;
        item.largeIcon = photo;
        // The pattern writes a literal 00 for seconds, so the seconds of the current time never
        // appear. The same string is copied into sender, and ticker keeps its first ten
        // characters, the yyyy-MM-dd part.
        item.contentText = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.ENGLISH).format(at.getTime());
        item.sender = item.contentText;
        item.ticker = item.contentText.substring(0, 10);
        item.group = "text";
        // Short weekday and day of month, upper-cased, for example "MON,5". company gets the full
        // month name.
        item.address = new SimpleDateFormat("EEE,d", Locale.ENGLISH).format(at.getTime()).toUpperCase();
        item.company = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(at.getTime());
        // Returns the value saveEvent returns, which no test reads.
        return new EventDatabase(context).saveEvent(item);
    }

    /**
     * The same event with no sender photo.
     */
    long save(String pkg, String sender, String text, int daysBack, int hour, int minute) {
        return save(pkg, sender, text, daysBack, hour, minute, null);
    }

    /** The phone's calendar: two events ahead, tomorrow and the day after. */
    public static class Calendars extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Selection, arguments and sort order are ignored, and every query gets the same two rows.
         * Each row has nine values, so the caller's projection must have exactly nine columns or
         * MatrixCursor.addRow throws IllegalArgumentException. The start time is sent as a string
         * of epoch milliseconds.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Calendar day = Calendar.getInstance();
            // Hour 10 with the current minutes and seconds kept, one day ahead. The second row
            // adds one more day.
            day.set(Calendar.HOUR_OF_DAY, 10);
            day.add(Calendar.DATE, 1);
            cursor.addRow(new Object[]{"Dentist", "", "" + day.getTimeInMillis(), null, 1, null, null, null, "1"});
            day.add(Calendar.DATE, 1);
            cursor.addRow(new Object[]{"Lunch", "with Ann", "" + day.getTimeInMillis(), null, 2, null, null, null, "2"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Polls up to 3000 times, idling the main looper and then sleeping 10 ms, so a background
     * loader gets about 30 s of real time. The assertion reports a timeout as a test failure, and
     * settle then runs anything the last step posted.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
        settle();
    }

    static void settle() {
        // 20 ms of looper time is enough for the layout and post calls that follow a data change
        // in these tests.
        idle(20);
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due in
        // that span, including delayed paging and tip timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    HomeActivity home() throws Exception {
        // setup() drives create, start, postCreate, resume and visible, so the tab's first load
        // starts here.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> NotificationCache.pendingList.size() > 0 && !TimeLine.isLoadingList);
        return home;
    }

    /** The row at an adapter position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        // Scrolling alone lays nothing out. settle lets the RecyclerView lay out so the target row
        // is attached.
        list.scrollToPosition(position);
        settle();
        // Only attached children are searched, so a position that is not on screen after the
        // scroll gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildLayoutPosition(list.getChildAt(i)) == position) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts shown in a view, in view order. */
    public static String text(View view) {
        // GONE and INVISIBLE views add nothing, so hidden fields never show up in the joined text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Any TextView, including buttons, adds its text and one space. A card with a sender, a
        // time, a message and a reply button reads like "Ann 00:01 hello one Reply ".
        String text = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    static TextView find(View view, String text) {
        // Depth-first in view order with an exact string match, so the first matching TextView
        // wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static RecyclerView list(HomeActivity home, int id) {
        return home.findViewById(id);
    }

    static MotionEvent touch(long at, int action, float half) {
        // DOWN and UP carry one pointer and every other action carries two, including POINTER_DOWN
        // and POINTER_UP with their index bits set, because those never equal ACTION_DOWN or
        // ACTION_UP.
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160;
            // Pointers sit at x 160 and y 400 minus and plus half, so two fingers are 2 × half
            // apart. For example, half 60 gives y 340 and 460. A single pointer is at y 400 −
            // half.
            coords[i].y = 400 + (i == 0 ? -half : half);
        }
        // Meta and button state 0, x and y precision 1, device 0, edge flags 0, flags 0, with a
        // touchscreen source so gesture detectors accept it.
        return MotionEvent.obtain(at, at, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers on a list, moving together (in) or apart (out), fed to its touch listener. */
    static void pinch(RecyclerView list, boolean apart) {
        // The events go straight to the list's OnTouchListener, skipping dispatch, so the list
        // must have one set.
        View.OnTouchListener listener = shadowOf(list).getOnTouchListener();
        // The finger distance runs from 120 to 600 px when apart is true and from 600 to 120
        // otherwise.
        float from = apart ? 60 : 300, to = apart ? 300 : 60;
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action bits marks the second finger going down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        listener.onTouch(list, touch(t, MotionEvent.ACTION_DOWN, from));
        listener.onTouch(list, touch(t, MotionEvent.ACTION_POINTER_DOWN | second, from));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, linearly interpolated. With apart true, step 5 gives half =
            // 60 + 240 × 5 / 10 = 180.
            listener.onTouch(list, touch(t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10));
        }
        listener.onTouch(list, touch(t + 120, MotionEvent.ACTION_POINTER_UP | second, to));
        listener.onTouch(list, touch(t + 130, MotionEvent.ACTION_UP, to));
        settle();
    }

    static SpotlightView tip(HomeActivity home) {
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        // Only direct children of the decor view are checked, where the tip overlay is added.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SpotlightView) {
                return (SpotlightView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void mainListShowsCardsUnderDateHeadersNewestAtTheBottomAndPagesOlderEvents() throws Exception {
        // The package and its icon are registered so the cards can show the app icon.
        shadowOf(context.getPackageManager()).installPackage(packageInfo("com.whatsapp"));
        shadowOf(context.getPackageManager()).setApplicationIcon("com.whatsapp", new BitmapDrawable(
                context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Fifty events two days back, at 9:00 through 9:49, so "Old 49" is the newest of them and
        // "Old 0" the oldest.
        for (int i = 0; i < 50; i++) {
            save("com.viber.voip", "Old " + i, "old text " + i, 2, 9, i);
        }
        save("com.whatsapp", "Ann", "hello one", 0, 0, 1);
        save("com.whatsapp", "Ann", "hello two", 0, 0, 2);
        save("com.whatsapp", "Bob", "hi there", 0, 0, 3, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        HomeActivity home = home();
        RecyclerView list = list(home, R.id.list_notification);

        // Position 0 is laid out lowest on screen, as the getTop check below shows. Bob's card is
        // at position 0, then Ann's card, then the TODAY header.
        View bob = row(list, 0), ann = row(list, 1), today = row(list, 2);
        assertTrue(text(bob), text(bob).matches("Bob .* hi there "));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.img_app).getVisibility());
        // Ann's two messages share one card with a single Reply button.
        assertTrue(text(ann), text(ann).matches("Ann .* hello one .* hello two Reply "));
        assertEquals("TODAY ", text(today));
        assertTrue(bob.getTop() > ann.getTop() && ann.getTop() > today.getTop());
        assertTrue(text(row(list, 3)).startsWith("Old 49 "));
        // The first page holds 50 adapter items, headers included.
        assertEquals(50, list.getAdapter().getItemCount());

        row(list, 49);
        // Scrolling to the last item adds a progress row after it while the next page loads.
        assertTrue(row(list, 50) instanceof ProgressBar);
        idle(500);
        HashSet<String> cards = new HashSet<>();
        // Null entries and read entries are skipped, so only unread cards are counted: 2 cards
        // from today plus 50 old ones give 52.
        for (NotificationItem item : NotificationCache.pendingList) {
            if (item != null && !item.read) {
                cards.add(item.contentTitle + item.summaryText);
            }
        }
        assertEquals(52, cards.size());
        // The oldest event is the last card after the second page is added.
        assertEquals("Old 0", NotificationCache.pendingList.get(52).contentTitle);
    }

    static PackageInfo packageInfo(String name) {
        // The minimum package record the shadow package manager needs to install an app.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void upcomingCardExpandsToTheCalendarEventsAhead() throws Exception {
        // The provider answers queries on the calendar authority with the two rows built in
        // Calendars.
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        save("com.whatsapp", "Bob", "hi there", 0, 0, 3);
        HomeActivity home = home();
        RecyclerView list = list(home, R.id.list_notification);
        // Before expanding, the list has two items, and the calendar events show only as a count
        // on the card.
        assertEquals(2, list.getAdapter().getItemCount());
        View card = row(list, 0);
        assertEquals("2 Upcoming Events ", text(card));

        // Tapping the card stores ShowUpComing ON and inserts the events below it, the later day
        // first at position 0.
        card.findViewById(R.id.card_view).performClick();
        settle();
        assertEquals("ON", prefs.getString("ShowUpComing", ""));
        assertTrue(text(row(list, 0)).contains("Lunch"));
        assertTrue(text(row(list, 1)), text(row(list, 1)).matches(".*Dentist Tomorrow .* at 10:.*"));
        assertEquals("2 Upcoming Events ", text(row(list, 2)));

        // the next start lists them at once
        NotificationCache.pendingList.clear();
        // The wait in home() needs pendingList to refill, so this proves a second load ran. With
        // ShowUpComing now ON, it gives four items.
        RecyclerView again = list(home(), R.id.list_notification);
        assertEquals(4, again.getAdapter().getItemCount());
        assertTrue(text(row(again, 1)).contains("Dentist"));
    }

    @Test
    public void searchShowsTheMatchesHighlightedUntilTheBackArrowEndsIt() throws Exception {
        save("com.whatsapp", "Ann", "lunch at noon", 0, 0, 1);
        save("com.whatsapp", "Bob", "see you", 0, 0, 2);
        save("com.whatsapp", "Carl", "late lunch", 0, 0, 3);
        HomeActivity home = home();
        RecyclerView list = list(home, R.id.list_notification);
        home.findViewById(R.id.btn_search).performClick();
        settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_search_).getVisibility());
        SearchView search = home.findViewById(R.id.searchView_timeline);

        // Matching ignores case, so "LUN" finds the two lunch messages. Results go to
        // NotificationCache.tempList.
        search.setQuery("LUN", false);
        await(() -> NotificationCache.tempList.size() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(text(row(list, 1)).contains("lunch at noon"));
        Spanned shown = (Spanned) find(row(list, 0), "late lunch").getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        // The span covers characters 5 to 8 of "late lunch", the three matched letters, in the
        // message's own case.
        assertEquals(5, shown.getSpanStart(marks[0]));
        assertEquals(8, shown.getSpanEnd(marks[0]));

        search.setQuery("lu", false);
        settle();
        // After the two-letter query, the count is three, the same as the full list after the back
        // arrow, though only two messages contain "lu".
        assertEquals(3, list(home, R.id.list_notification).getAdapter().getItemCount());

        home.findViewById(R.id.searchBack).performClick();
        settle();
        // The back arrow clears the static searchActive flag and hides the search bar.
        assertFalse(HomeActivity.searchActive);
        assertEquals(View.GONE, home.findViewById(R.id.layout_search_).getVisibility());
        assertEquals(3, list(home, R.id.list_notification).getAdapter().getItemCount());
    }

    @Test
    public void longPressSelectsACardAndDeleteRemovesItsEvents() throws Exception {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        // Seeded ON so the upcoming event rows are in the list without tapping the card.
        prefs.edit().putString("ShowUpComing", "ON").commit();
        save("com.whatsapp", "Ann", "one", 0, 0, 1);
        save("com.whatsapp", "Bob", "two", 0, 0, 2);
        save("com.whatsapp", "Bob", "three", 0, 0, 3);
        HomeActivity home = home();
        RecyclerView list = list(home, R.id.list_notification);

        // Position 1 is an upcoming calendar row. A long press there only shows a toast and
        // selects nothing.
        row(list, 1).performLongClick();
        assertEquals("Cannot delete upcoming events", ShadowToast.getTextOfLatestToast());
        assertTrue(MainListAdapter.selectedItems.isEmpty());

        // Position 3 is Bob's card, which holds both of his messages.
        CardView bob = (CardView) row(list, 3);
        bob.performLongClick();
        assertEquals(1, MainListAdapter.selectedItems.size());
        // A selected card is painted in colorPrimary.
        assertEquals(context.getColor(R.color.colorPrimary), bob.getCardBackgroundColor().getDefaultColor());
        View delete = home.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        // The delete triggers a reload. It is done when pendingList is back to four items and the
        // loader has stopped.
        await(() -> NotificationCache.pendingList.size() == 4 && !TimeLine.isLoadingList);
        assertTrue(text(row(list, 3)).contains("Ann"));
        // Both of Bob's stored events are removed with his card, so only Ann's event remains.
        assertEquals(1, new EventDatabase(context).getEventCount());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void pinchMovesBetweenTheMonthAndYearViewsAndTheyOpenDaysAndMonths() throws Exception {
        String[] senders = {"Ann", "Bob", "Carl", "Dan"};
        // Four events today at 00:00 through 00:03, so Dan is the newest and Ann the oldest.
        for (int i = 0; i < senders.length; i++) {
            save("com.whatsapp", senders[i], senders[i] + " says hi", 0, 0, i);
        }
        save("com.viber.voip", "Eve", "long ago", 40, 9, 0);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DATE, -40);
        // The month name and year of the event 40 days back, used to find its row in the year
        // view.
        String pastMonth = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(past.getTime());
        HomeActivity home = home();

        // Pinching in on the main list switches to the month view.
        pinch(list(home, R.id.list_notification), false);
        assertEquals("MONTH", HomeActivity.currentScreen);
        await(() -> list(home, R.id.list_MonthView).getChildCount() > 0);
        View day = row(list(home, R.id.list_MonthView), 0);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "",
                ((TextView) day.findViewById(R.id.day_no)).getText());
        // A day cell lists the three newest senders, each followed by a time, then "View more".
        assertTrue(text(day), text(day).matches(".* Dan \\d\\d\\w+ Carl \\d\\d\\w+ Bob \\d\\d\\w+ View more "));

        // a second tap before the day is read shows it once
        int[] refreshes = {0};
        // The receiver counts REFRESH_TIMELINE_FRAGMENT broadcasts, and the check below expects
        // two. It stays registered for the rest of the test.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { refreshes[0]++; }
        }, new IntentFilter("REFRESH_TIMELINE_FRAGMENT"));
        day.performClick();
        day.performClick();
        await(() -> refreshes[0] == 2 && list(home, R.id.list_DayView).getVisibility() == View.VISIBLE
                && list(home, R.id.list_DayView).getChildCount() > 0);
        RecyclerView days = list(home, R.id.list_DayView);
        // Five items: a header row at position 0, which holds the close button, then the four
        // events, oldest last.
        assertEquals(5, days.getAdapter().getItemCount());
        assertTrue(text(row(days, 4)).contains("Ann says hi"));
        row(days, 0).findViewById(R.id.close_day_view).performClick();
        settle();
        assertEquals("MONTH", HomeActivity.currentScreen);
        // Closing the day list hides it and keeps the month view as the current screen.
        assertEquals(View.GONE, days.getVisibility());

        // A second pinch in goes from the month view to the year view.
        pinch(list(home, R.id.list_MonthView), false);
        assertEquals("YEAR", HomeActivity.currentScreen);
        await(() -> list(home, R.id.list_YearView).getChildCount() > 1);
        RecyclerView year = list(home, R.id.list_YearView);
        View month = null;
        for (int i = 0; i < year.getAdapter().getItemCount(); i++) {
            // Keeps the last row whose text starts with the past month's name, or null if none
            // does.
            month = text(row(year, i)).startsWith(pastMonth) ? row(year, i) : month;
        }
        // A year row shows the month, its event count, the package of each app, and "View more".
        assertEquals(pastMonth + " 1 com.viber.voip View more ", text(month));
        month.performClick();
        assertEquals("MONTH", HomeActivity.currentScreen);
        // Tapping a month opens the month view at that month, where the old event's sender
        // appears.
        await(() -> text(list(home, R.id.list_MonthView)).contains(" Eve "));

        pinch(list(home, R.id.list_MonthView), false);
        // Pinching apart goes back one level each time: year to month, then month to the main
        // list.
        pinch(list(home, R.id.list_YearView), true);
        assertEquals("MONTH", HomeActivity.currentScreen);
        pinch(list(home, R.id.list_MonthView), true);
        assertEquals("MAIN", HomeActivity.currentScreen);
        assertEquals(View.VISIBLE, list(home, R.id.list_notification).getVisibility());
        assertEquals(View.GONE, list(home, R.id.list_MonthView).getVisibility());
    }

    @Test
    public void weekViewFromTheMenuPages50Then100RowsUnderWeekHeaders() throws Exception {
        for (int i = 0; i < 160; i++) {
            // Events fall 0 to 19 days back (i / 8), at hours 8 to 10 (8 + i / 60) and minute i %
            // 60. Texts w0 to w159 are all distinct, so rows counts each event once.
            save("com.viber.voip", "S" + i % 7, "w" + i, i / 8, 8 + i / 60, i % 60);
        }
        HomeActivity home = home();
        home.findViewById(R.id.btn_settings).performClick();
        // Menu item id 1 opens the week view.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        assertEquals("WEEK", HomeActivity.currentScreen);
        RecyclerView week = list(home, R.id.list_WeekView);
        await(() -> week.getChildCount() > 0);
        // The first row is a week header of two dates and a year, for example "03 Mar - 09 Mar
        // 2025 ".
        assertTrue(text(row(week, 0)).matches("\\d\\d \\w{3} - \\d\\d \\w{3} \\d{4} "));
        assertEquals(50, rows(WeekViewAdapter.items));
        int count = WeekViewAdapter.items.size();

        // Scrolling to the last item starts the next page. Its progress row sits one past the
        // current items.
        row(week, count - 1);
        assertTrue(row(week, count) instanceof ProgressBar);
        idle(1000);
        // The second page adds 100 rows to the first 50, and the progress placeholder is gone
        // afterwards.
        assertEquals(150, rows(WeekViewAdapter.items));
        assertFalse(WeekViewAdapter.items.contains(null));
    }

    /** The event rows of a list (no headers, no progress row), each counted once. */
    static int rows(ArrayList<NotificationItem> items) {
        // Keyed on summaryText, so entries with the same text count once. Null and read entries,
        // used here for headers and the progress row, are skipped.
        HashSet<String> rows = new HashSet<>();
        for (NotificationItem item : items) {
            if (item != null && !item.read) {
                rows.add(item.summaryText);
            }
        }
        return rows.size();
    }

    @Test
    public void tipsFollowEachOtherAndTheAppsOwnCardOpensItsVideo() throws Exception {
        for (int i = 0; i < 5; i++) {
            save("com.whatsapp", "P" + i, "t" + i, 0, 0, i);
        }
        // Adds the app's own welcome card on top of the five stored events.
        new LocalNotifier(context).sendWelcomeNotification();
        // the network: every picture asked for is handed back at once
        final List<String> fetched = new CopyOnWriteArrayList<>();
        // Picasso refuses a new singleton while one is set, so the existing one is cleared first.
        forget(Picasso.class, "singleton");
        Picasso.setSingletonInstance(new Picasso.Builder(context).downloader(new Downloader() {
            // Every URI is recorded and answered at once with a 4×3 bitmap, so no network is used.
            @Override public Response load(Uri uri, int policy) {
                fetched.add(uri.toString());
                return new Response(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), false, 0);
            }
            @Override public void shutdown() { }
        }).build());
        HomeActivity home = home();
        View own = row(list(home, R.id.list_notification), 0);
        assertEquals("Welcome to OneApp. Learn more...",
                ((TextView) own.findViewById(R.id.details_oneApp)).getText().toString());
        ImageView thumbnail = own.findViewById(R.id.large_imageOneApp);
        await(() -> thumbnail.getDrawable() != null);
        // Exactly one picture is requested, the video thumbnail of the welcome card.
        assertEquals("[https://img.youtube.com/vi/yAjsxMD1GGM/hqdefault.jpg]", fetched.toString());
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // Cleared again so the stub downloader does not outlive this test.
        forget(Picasso.class, "singleton");

        // The first tip appears only after its delay has passed on the looper clock.
        idle(1600);
        SpotlightView tip = tip(home);
        assertTrue(text(tip).startsWith("Message view "));
        // SpotlightView keeps the highlighted view in a private field, read by reflection to check
        // the tip points at the card's onePush view.
        Field target = SpotlightView.class.getDeclaredField("target");
        target.setAccessible(true);
        assertEquals(own.findViewById(R.id.onePush), target.get(tip));
        idle(800);
        // A single tap at y 400 on the overlay dismisses the first tip and records that the reply
        // intro is next.
        tip.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 0));
        tip.dispatchTouchEvent(touch(0, MotionEvent.ACTION_UP, 0));
        assertNull(tip(home));
        assertTrue(prefs.getBoolean("ONE_GO_TO_REPLY_INTRO", false));
        idle(600);
        // The second tip follows after a further delay.
        assertTrue(text(tip(home)).startsWith("Reply "));

        own.findViewById(R.id.onePush).performClick();
        // Tapping the card opens YouTubeActivity with the same video id as the thumbnail.
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("yAjsxMD1GGM", video.getStringExtra("video_id"));
    }

    @Test
    public void eachPageOfSearchAndWeekContinuesWhereTheLastEnded() throws Exception {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        for (int i = 0; i < 60; i++) {
            // Sixty events 0 to 7 days back (i / 8), at 8:00 through 8:59, all with distinct
            // "match" texts.
            save("com.viber.voip", "S" + i % 7, "match " + i, i / 8, 8, i);
        }
        HomeActivity home = home();
        RecyclerView list = list(home, R.id.list_notification);
        home.findViewById(R.id.btn_search).performClick();
        settle();
        ((SearchView) home.findViewById(R.id.searchView_timeline)).setQuery("match", false);
        // A search page holds 20 results.
        await(() -> NotificationCache.tempList.size() == 20);
        // the last two rows are bound together: one page is read, not two
        row(list, 19);
        // A second page is loaded and the search is finished.
        await(() -> NotificationCache.tempList.size() >= 40 && TimeLine.searchDone);
        assertEquals(40, rows(NotificationCache.tempList));
        // The distinct count equals the list size, so no result appears twice and no placeholder
        // remains.
        assertEquals(40, NotificationCache.tempList.size());
        home.findViewById(R.id.searchBack).performClick();
        settle();

        // the week view starts with the two upcoming events and their header
        home.findViewById(R.id.btn_settings).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        RecyclerView week = list(home, R.id.list_WeekView);
        await(() -> week.getChildCount() > 0);
        // The upcoming events come first in the week view even though ShowUpComing was never set
        // here.
        assertTrue(text(row(week, 0)).contains("Lunch"));
        row(week, WeekViewAdapter.items.size() - 1);
        idle(1000);
        // All 60 stored events plus the two calendar events, paged in without gaps or repeats.
        assertEquals(62, rows(WeekViewAdapter.items));
    }

    @Test
    public void afterADeleteTheMainListStillPagesOlderEvents() throws Exception {
        for (int i = 0; i < 62; i++) {
            // Sixty-two events yesterday, at 8:00–8:59 and 9:00–9:01, each with its own sender and
            // text.
            save("com.viber.voip", "V" + i, "text " + i, 1, 8 + i / 60, i % 60);
        }
        HomeActivity home = home();
        RecyclerView list = list(home, R.id.list_notification);
        assertEquals(50, NotificationCache.pendingList.size());
        row(list, 49);
        idle(500);
        // One page step adds the remaining 12 events.
        assertEquals(62, NotificationCache.pendingList.size());

        // the first page read again is as long as the list was at the last page request
        row(list, 0).performLongClick();
        home.findViewById(R.id.btn_delete).performClick();
        await(() -> NotificationCache.pendingList.size() == 50 && !TimeLine.isLoadingList);
        row(list, 49);
        idle(500);
        // 62 events minus the one deleted, read again over the same two pages.
        assertEquals(61, NotificationCache.pendingList.size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aTimelineClosedWhileItLoadsLoadsAtTheNextStartAndLeavesNoReceiver() throws Exception {
        save("com.whatsapp", "Ann", "hello", 0, 0, 1);
        // Only create() runs here. The remaining lifecycle steps run below while the test holds
        // the lock.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).create();
        // the loader thread waits at its loading dialog until the screen is gone
        synchronized (first.get().getSupportFragmentManager()) {
            // The activity becomes visible and its load starts while the lock is held.
            first.start().postCreate(null).resume().visible();
            await(() -> TimeLine.isLoadingList);
            // The activity is destroyed before the loader can continue past the lock.
            first.pause().stop().destroy();
        }
        // Leaving the synchronized block releases the loader, which must finish before the next
        // start.
        await(() -> !TimeLine.isLoadingList);
        home();

        // LocalBroadcastManager's private map of action to receivers is read by reflection.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        // Exactly one receiver is listed for REFRESH_TIMELINE_FRAGMENT after two starts, so the
        // closed screen's registration is gone.
        assertEquals(1, ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(context)))
                .get("REFRESH_TIMELINE_FRAGMENT").size());
    }

    @Test
    public void aWeekViewReplyThroughACancelledActionOpensTheApp() throws Exception {
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // The package is given a launcher activity so it can be opened when the reply cannot be
        // sent.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(whatsApp, launcher);
        save("com.whatsapp", "Bob", "hi there", 0, 0, 3);
        PendingIntent answer = PendingIntent.getBroadcast(context, 0, new Intent("reply.to.bob"), 0);
        // The key is sender title, then package, then the "text" group that save sets, matching
        // Bob's stored event.
        NotificationCache.actionCache.put("Bob" + "com.whatsapp" + "text", new NotificationCompat.Action.Builder(
                0, "Reply", answer).addRemoteInput(new RemoteInput.Builder("answer").build()).build());
        // Cancelled after it is cached, so sending through it fails.
        answer.cancel();
        HomeActivity home = home();
        home.findViewById(R.id.btn_settings).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        RecyclerView week = list(home, R.id.list_WeekView);
        await(() -> week.getChildCount() > 1);

        View bob = row(week, 1);
        // A single-pointer tap at (160, 400) opens the reply dialog.
        bob.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 0));
        bob.dispatchTouchEvent(touch(0, MotionEvent.ACTION_UP, 0));
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.edit_msg).setText("later");
        ShadowDialog.getLatestDialog().findViewById(R.id.img_send).performClick();
        // When the cached action fails, the package's launcher activity is started instead.
        assertEquals(whatsApp, shadowOf(home).getNextStartedActivity().getComponent());
    }
}
