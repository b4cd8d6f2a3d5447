/*
 * Drives the home screen under Robolectric to check the conversations tab, paging into earlier
 * days, quick reply by SMS or by a notification's reply action, calling back and opening the
 * source app, the Apps tab, and the new-conversation contact picker. setUp starts the capture
 * listener, sets an installation time long before any test event, registers the Phonebook
 * provider, and installs fake Messages, WhatsApp and Phone packages. Events come in either through
 * save, which calls EventDatabase.saveEvent directly, or through capture, which goes through the
 * listener. openHome then builds the activity. The wait helpers poll static busy flags or cache
 * sizes while idling the main looper. rows, card and titles read what the lists show after forcing
 * a fixed 1080 by 1920 layout.
 */
package app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.evravio.HomeActivity;
import io.evravio.activity.Contacts;
import io.evravio.observer.BackgroundService;
import io.evravio.observer.CaptureTest;
import io.evravio.voice.R;

/**
 * The conversations tab, quick reply, call back and open, the Apps tab and the new-conversation
 * picker, run from the home screen on events saved through EventDatabase.saveEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    Context context;
    BackgroundService listener;
    /**
     * Today's date as yyyy-MM-dd in the default locale. save uses it as the prefix of each
     * timestamp, and moveBack counts days back from it.
     */
    String today;
    HomeActivity home;
    /**
     * Kept so that a test can drive the activity through pause, stop and destroy after it has been
     * set up.
     */
    ActivityController<HomeActivity> homeController;
    ViewPager pager;

    /** The phone's contacts: Ann (id 7) and Bob (id 8), each with one number and a Google account. */
    public static class Phonebook extends ContentProvider {
        /**
         * Each row holds a display name, a contact id and a phone number. query matches selection
         * arguments against the first two and returns the number as data1.
         */
        static final String[][] PEOPLE = {{"Ann", "7", "+1555"}, {"Bob", "8", "+1666"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection falls back to an id and a display-name column.
            String[] columns = projection != null ? projection : new String[]{"_id", "display_name"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] p : PEOPLE) {
                // A person is kept only when there are selection arguments and every one of them
                // equals the name, the name wrapped in % signs, or the id. A query without
                // arguments returns no rows. For example, args {"7"} yields Ann only, while
                // {"%Ann%", "8"} yields nobody, because each person fails one of the two.
                boolean all = args != null;
                for (int i = 0; args != null && i < args.length; i++) {
                    all &= args[i].equals(p[0]) || args[i].equals("%" + p[0] + "%") || args[i].equals(p[1]);
                }
                if (!all) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    String c = columns[i];
                    // Any column ending in _id gets the contact id, and so does lookup.
                    // account_type is com.google for everyone, data1 carries the number, and every
                    // other column is null.
                    row[i] = c.endsWith("_id") ? p[1] : c.equals("display_name") ? p[0] : c.equals("lookup") ? p[1]
                            : c.equals("account_type") ? "com.google" : c.equals("data1") ? p[2] : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The same phone, where Ann also has a device-local raw contact, without account type, before her Google one. */
    public static class LocalFirstPhonebook extends Phonebook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Cursor accounts = super.query(uri, projection, selection, args, sort);
            // Only paths under /raw_contacts get the extra row. Every other query answers exactly
            // as Phonebook does.
            if (!uri.getPath().startsWith("/raw_contacts")) return accounts;
            MatrixCursor local = new MatrixCursor(projection);
            // An all-null row, so its account type is null. It is added even when the parent query
            // matched nobody, and MergeCursor returns it before the matched rows.
            local.addRow(new Object[projection.length]);
            return new MergeCursor(new Cursor[] {local, accounts});
        }
    }

    /** The same contacts, each with a photo. */
    public static class PhotoPhonebook extends Phonebook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Paths ending in /photo answer one row whose first column holds the PNG bytes of a 1
            // by 1 bitmap. The recycled-row test checks this width of 1.
            if (!uri.getPath().endsWith("/photo")) return super.query(uri, projection, selection, args, sort);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{png.toByteArray()});
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Returns the notification listener that capture posts through.
        listener = CaptureTest.start(context);
        today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // An installation time far in the past, so the events saved at 00:00:01 and later today
        // fall after it.
        context.getSharedPreferences("ONEAPP", 0).edit()
                .putString("INSTALLATION_TIME", "2000-01-01 00:00:00").commit();
        // Contact lookups against the com.android.contacts authority reach Phonebook. Two tests
        // replace it with a subclass.
        Robolectric.setupContentProvider(Phonebook.class, "com.android.contacts");
        // Messages answers SENDTO and Phone answers DIAL. WhatsApp gets only a launcher entry.
        install("com.android.mms", "Messages", Intent.ACTION_SENDTO);
        install("com.whatsapp", "WhatsApp", null);
        install("com.android.dialer", "Phone", Intent.ACTION_DIAL);
        // Makes Messages the default SMS app, the one that the SMS entries in the app lists
        // resolve to.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
    }

    void install(String pkg, String label, String action) {
        // Registers the package with a non-localized label and a single .Main activity, which is
        // reachable through MAIN/LAUNCHER.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        if (action != null) {
            // An implicit startActivity intent only matches activity filters that include
            // CATEGORY_DEFAULT, so the extra action filter adds it.
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** A notification of today, as the capture hands it to saveEvent; number is the SMS sender. */
    long save(String pkg, String from, String text, int second, String number) {
        // Builds an item dated today at 00:00:ss; for example, second 5 gives today + " 00:00:05".
        // Giving later calls higher seconds makes them newer. The number goes into sortKey, and
        // saveEvent's row id is returned so the row can be moved or replied to.
        NotificationItem item = new NotificationItem();
        item.name = pkg;
        item.contentTitle = from;
        item.category = from;
        item.summaryText = text;
        item.contentText = today + String.format(" 00:00:%02d", second);
        item.sender = item.contentText;
        item.ticker = today;
        item.group = "text";
        item.sortKey = number;
        return new EventDatabase(context).saveEvent(item);
    }

    /** A notification posted through the app's listener, second seconds from now; the capture finds the sender's number. */
    void capture(String pkg, String from, String text, int second) {
        // Posts with a when time second seconds ahead of now; for example, 2 adds 2000 ms. This
        // keeps notifications captured later ordered as newer.
        listener.onNotificationPosted(CaptureTest.notification(pkg, from, text, System.currentTimeMillis() + second * 1000L));
    }

    /** Moves a saved event days back, to 10:00 of that day; returns the day. */
    String moveBack(long id, int days) {
        // days = 2 turns today's date into the date two days earlier. The row's Event_Date becomes
        // that day and its timestamp becomes that day at 10:00:00.
        String day = DateUtil.addDaysToDate(-days, today);
        new EventDatabaseHelper(context).getWritableDatabase().execSQL("UPDATE TblEvents SET Event_Date=?,"
                + " Event_Timestamp=? WHERE id=?", new Object[]{day, day + " 10:00:00", id});
        return day;
    }

    void openHome(int page) throws Exception {
        // setup runs create, start and resume. The tests treat page 0 as the timeline, 1 as
        // conversations and 2 as the Apps tab.
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        pager = home.findViewById(R.id.home_pager);
        pager.setCurrentItem(page);
        waitForConversations();
    }

    void waitForTimeline(int cards) throws Exception {
        // Polls for up to 3000 rounds of 10 ms each, idling the main looper so that posted work
        // runs. It returns without failing on timeout and leaves the later asserts to catch it.
        for (int i = 0; i < 3000 && NotificationCache.pendingList.size() < cards; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Expands a group; drawing its last row runs the load of later days that row asks for. */
    static void expand(ExpandableListView list, int group) {
        // Expanding alone does not create row views. The forced layout draws them, and idling runs
        // the load that the last row posts.
        list.expandGroup(group);
        laidOut(list);
        ShadowLooper.idleMainLooper();
    }

    static void waitForConversations() throws Exception {
        // Same polling as waitForTimeline, but it waits while ContactsFragment reports a refresh
        // or busy state. The final idle runs anything posted as those flags cleared.
        for (int i = 0; i < 3000 && (ContactsFragment.refreshing || ContactsFragment.isBusy); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T laidOut(T view) {
        // An exact measure and layout let list views create their rows without being attached to a
        // window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The rows on screen: a group's title, or the texts of a card's message rows. */
    static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.txt_title1);
            ViewGroup messages = row.findViewById(R.id.message_layout);
            // Group rows carry txt_title1 and add their title. Child rows add only when their main
            // view is visible, so hidden rows, such as a bare load-more row, leave no entry.
            if (title != null) {
                rows.add(title.getText().toString());
            } else if (row.findViewById(R.id.main).getVisibility() == View.VISIBLE) {
                StringBuilder texts = new StringBuilder();
                for (int m = 0; m < messages.getChildCount(); m++) {
                    ViewGroup message = (ViewGroup) messages.getChildAt(m);
                    // Each message view's last child holds its text, and a card's texts are joined
                    // with "|", for example "hello ann|ann again".
                    texts.append(m > 0 ? "|" : "").append(((TextView) message.getChildAt(message.getChildCount() - 1)).getText());
                }
                rows.add(texts.toString());
            }
        }
        return rows;
    }

    /** The card row (an expanded child) whose messages include text. */
    static View card(ViewGroup list, String text) {
        List<String> rows = rows(list);
        for (int i = 0, r = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Applies the same skip rule as rows, so that r stays aligned with the list returned
            // by rows. The first match wins, and that can be a group title as well as a card.
            if (row.findViewById(R.id.txt_title1) == null && row.findViewById(R.id.main).getVisibility() != View.VISIBLE) continue;
            if (rows.get(r++).contains(text)) return row;
        }
        throw new AssertionError(text + " not in " + rows);
    }

    static void touch(View view) {
        // Sends only ACTION_DOWN at (1, 1), with no ACTION_UP, so the row sees a touch rather than
        // a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    Intent started() {
        // Pops the next activity the home screen started, or null when there is none, as the
        // Apps-tab test relies on.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void conversationsGroupByContactOrAppNewestFirstExpandPageBackAndFollowTheSearch() throws Exception {
        // Has neither an SMS nor a dial filter. Its two senders, Desk and Sports, show up as one
        // "News" group.
        install("org.example.news", "News", null);
        long old = save("com.android.mms", "Ann", "old ann", 1, "+1555");
        save("com.android.mms", "Ann", "hello ann", 2, "+1555");
        save("org.example.news", "Desk", "news one", 3, "");
        save("org.example.news", "Sports", "news two", 4, "");
        save("com.whatsapp", "Bob", "hi from bob", 5, "");
        // Ann's first message moves to two days ago at 10:00.
        String earlier = moveBack(old, 2);
        NotificationItem reply = new NotificationItem();
        // count carries the id of the event being replied to. Stored at 10:05 on the same day, the
        // reply follows "old ann" on that day's card.
        reply.count = (int) old;
        reply.contentTitle = "Me";
        reply.summaryText = "me too";
        reply.contentText = reply.sender = earlier + " 10:05:00";
        reply.birthday = "S";
        new EventDatabase(context).insertReply(reply);
        // A start far back keeps the two-day-old day inside the history that can be paged into.
        AppSettings.historyStartDate = "2000-01-01";

        openHome(1);
        waitForTimeline(1);
        ExpandableListView list = home.findViewById(R.id.list_conversations);
        // Newest first by latest second: Bob at 5, News at 4, then Ann, whose newest today is at
        // 2.
        assertEquals(List.of("Bob", "News", "Ann"), rows(list));
        // A new Ann message at second 6 moves her group to the top.
        save("com.android.mms", "Ann", "ann again", 6, "+1555");
        waitForConversations();
        assertEquals(List.of("Ann", "Bob", "News"), rows(list));

        expand(list, 0);
        // Expanding shows today's card only, while the earlier day waits behind the "Show earlier
        // messages" row.
        assertEquals(List.of("Ann", "hello ann|ann again", "Bob", "News"), rows(list));
        TextView loadPrevious = list.getChildAt(1).findViewById(R.id.load_pre);
        assertEquals("Show earlier messages", loadPrevious.getText().toString());
        ((View) loadPrevious.getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // The earlier day's card, with the message and then the reply, is placed above today's
        // card.
        assertEquals(List.of("Ann", "old ann|me too", "hello ann|ann again", "Bob", "News"), rows(list));

        list.collapseGroup(0);
        pager.setCurrentItem(0);
        // The search is started on the timeline page, and the conversations list follows it once
        // page 1 is shown again.
        home.findViewById(R.id.btn_search).performClick();
        ((SearchView) home.findViewById(R.id.searchView_timeline)).setQuery("bob", false);
        pager.setCurrentItem(1);
        for (int i = 0; i < 3000 && NotificationCache.eventList.size() != 1; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of("Bob"), rows(list));
        Spanned title = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.txt_title1)).getText();
        // The match "bob" in "Bob" is highlighted by one background span over its three
        // characters.
        assertEquals(1, title.getSpans(0, 3, BackgroundColorSpan.class).length);
    }

    @Test
    public void theLoadMoreRowDrawnTwiceBeforeItsLoadRunsLoadsTheLaterDaysOnce() throws Exception {
        long old = save("com.android.mms", "Ann", "old ann", 1, "+1555");
        save("com.android.mms", "Ann", "hello ann", 2, "+1555");
        moveBack(old, 2);
        AppSettings.historyStartDate = "2000-01-01";
        openHome(1);
        ExpandableListView list = home.findViewById(R.id.list_conversations);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Asks for the earlier day, then builds the last child, the load-more row, twice before
        // idling. The expanded list must then show "old ann" once, which means the two builds did
        // not load the day twice.
        adapter.getChildView(0, 0, false, null, list).findViewById(R.id.load_pre_layout).performClick();
        int loadMore = adapter.getChildrenCount(0) - 1;
        adapter.getChildView(0, loadMore, true, null, list);
        adapter.getChildView(0, loadMore, true, null, list);
        ShadowLooper.idleMainLooper();
        expand(list, 0);
        assertEquals(List.of("Ann", "old ann", "hello ann"), rows(list));
    }

    @Test
    public void quickReplySendsBySmsOrTheReplyActionAndShowsTheReplyUnderTheMessage() throws Exception {
        capture("com.android.mms", "Ann", "hello ann", 1);
        capture("com.whatsapp", "Bob", "hi from bob", 2);
        // The cache key is sender plus package plus group: "Bob" + "com.whatsapp" + "text". The
        // action's RemoteInput result is keyed "answer".
        PendingIntent answer = PendingIntent.getBroadcast(context, 0, new Intent("reply.to.bob"), 0);
        NotificationCache.actionCache.put("Bob" + "com.whatsapp" + "text", new NotificationCompat.Action.Builder(
                0, "Reply", answer).addRemoteInput(new RemoteInput.Builder("answer").build()).build());
        openHome(1);
        ExpandableListView list = home.findViewById(R.id.list_conversations);
        // Bob was captured later, so he is group 0 and Ann is group 1.
        expand(list, 1);

        card(list, "hello ann").findViewById(R.id.img_replay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ann", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        ViewGroup shown = dialog.findViewById(R.id.text_layout);
        assertEquals("hello ann", ((TextView) shown.getChildAt(shown.getChildCount() - 1)).getText().toString());
        // Sending with an empty text keeps the dialog open and sends no SMS.
        dialog.findViewById(R.id.img_send).performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        ((EditText) dialog.findViewById(R.id.edit_msg)).setText("on my way");
        dialog.findViewById(R.id.img_send).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS goes to Ann's number from Phonebook, +1555.
        assertEquals("+1555", sms.getDestinationAddress());
        assertEquals("on my way", sms.getText());
        waitForConversations();
        expand(list, 0);
        // Replying does not reorder the groups. The reply joins Ann's card after the message it
        // answers.
        assertEquals(List.of("Bob", "hi from bob", "Ann", "hello ann|on my way"), rows(list));
        Cursor stored = new EventDatabaseHelper(context).getReadableDatabase()
                .rawQuery("SELECT Event_Text, Extra4 FROM TblReply", null);
        assertTrue(stored.moveToFirst());
        assertEquals("on my way", stored.getString(0));
        assertEquals("S", stored.getString(1));
        stored.close();

        card(list, "hi from bob").findViewById(R.id.img_replay).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_msg)).setText("later");
        dialog.findViewById(R.id.img_send).performClick();
        // A WhatsApp reply is sent through the cached PendingIntent as a broadcast instead of by
        // SMS. Its RemoteInput bundle carries the typed text.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent toBob = sent.get(sent.size() - 1);
        assertEquals("reply.to.bob", toBob.getAction());
        assertEquals("later", RemoteInput.getResultsFromIntent(toBob).getCharSequence("answer").toString());
        assertEquals("on my way", sms.getText());
    }

    @Test
    public void callCardsCallBackAndAvatarsOpenTheSourceAppCountingTheContact() throws Exception {
        capture("com.android.mms", "Ann", "hello ann", 1);
        capture("com.android.dialer", "Ann", "Missed call", 2);
        openHome(0);
        waitForTimeline(2);
        RecyclerView timeline = laidOut((RecyclerView) home.findViewById(R.id.list_notification));
        View callCard = null, smsCard = null;
        for (int i = 0; i < timeline.getChildCount(); i++) {
            // Child positions map into NotificationCache.tempList, which the timeline adapter
            // shows.
            NotificationItem item = NotificationCache.tempList.get(timeline.getChildAdapterPosition(timeline.getChildAt(i)));
            if (item == null) continue; // the row that loads older events
            if (item.name.equals("com.android.dialer")) callCard = timeline.getChildAt(i);
            if (item.name.equals("com.android.mms")) smsCard = timeline.getChildAt(i);
        }
        // Tapping the missed-call card places ACTION_CALL, not DIAL, to Ann's number.
        callCard.findViewById(R.id.card_view).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1555", call.getData().toString());

        EventDatabase database = new EventDatabase(context);
        // "7" is Ann's id in Phonebook. Opening her chat from the avatar raises this count by one.
        int uses = database.getContactCount("7");
        smsCard.findViewById(R.id.img_profile).performClick();
        Intent chat = started();
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals("smsto:+1555", chat.getData().toString());
        assertEquals(uses + 1, database.getContactCount("7"));

        pager.setCurrentItem(1);
        waitForConversations();
        ExpandableListView list = home.findViewById(R.id.list_conversations);
        expand(list, 0);
        // The conversation card's reply button also calls back on a missed call. The app button
        // launches Messages' MAIN activity.
        card(list, "Missed call").findViewById(R.id.img_replay).performClick();
        assertEquals("tel:+1555", started().getData().toString());
        card(list, "hello ann").findViewById(R.id.img_app).performClick();
        Intent launch = started();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("com.android.mms", launch.getComponent().getPackageName());
    }

    @Test
    public void touchingAConversationListsItsAppsInTheAppsTabWhichOpenLaunchOrCall() throws Exception {
        capture("com.android.mms", "Ann", "hello ann", 1);
        capture("com.whatsapp", "Ann", "ann on whatsapp", 2);
        capture("com.android.dialer", "Ann", "Missed call", 3);
        capture("com.whatsapp", "Bob", "hi from bob", 4);
        openHome(1);
        ExpandableListView list = home.findViewById(R.id.list_conversations);
        // Bob's message, captured at second 4, is the newest, so Bob is listed first.
        assertEquals(List.of("Bob", "Ann"), rows(list));

        // Touching Bob lists only WhatsApp under its stored name. A touch without a click starts
        // no activity.
        touch(list.getChildAt(0));
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("WhatsUp"), titles((RecyclerView) home.findViewById(R.id.view_app), R.id.txt_title));
        assertNull(started());
        touch(list.getChildAt(1));
        RecyclerView apps = home.findViewById(R.id.view_app);
        // Ann has SMS, WhatsApp and a call entry. The call entry's title is the dialer's package
        // name.
        assertEquals(List.of("SMS", "WhatsUp", "com.android.dialer"), titles(apps, R.id.txt_title));

        // Entries act by kind: SMS opens smsto to her number, WhatsApp is launched, and the call
        // entry places a call.
        apps.getChildAt(0).performClick();
        assertEquals("smsto:+1555", started().getData().toString());
        apps.getChildAt(1).performClick();
        assertEquals("com.whatsapp", started().getComponent().getPackageName());
        apps.getChildAt(2).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1555", call.getData().toString());

        // leaving home takes the Apps tab's refresh receiver with it
        homeController.pause().stop().destroy();
        // LocalBroadcastManager keeps its registrations in a private map keyed by action. No entry
        // for the action means that no receiver is left for it.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertNull(((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(context))).get("REFRESH_APPLICATION_FRAGMENT"));
    }

    @Test
    public void theFabPicksAKnownContactByNameAndListsItsAppsAndTheSmsApp() throws Exception {
        capture("com.whatsapp", "Bob", "hi from bob", 1);
        capture("com.android.mms", "Ann", "hello ann", 2);
        openHome(1);
        home.findViewById(R.id.fab).performClick();
        // The FAB starts the picker, and the test builds it from the intent the FAB started.
        Contacts contacts = Robolectric.buildActivity(Contacts.class, started()).setup().get();
        RecyclerView users = contacts.findViewById(R.id.list_users);
        RecyclerView apps = contacts.findViewById(R.id.view_app);
        assertEquals(List.of("Ann", "Bob"), titles(users, R.id.txt_title1));

        ((android.support.v7.widget.SearchView) contacts.findViewById(R.id.searchView)).setQuery("bo", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Bob"), titles(users, R.id.txt_title1));
        users.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, apps.getVisibility());
        // Bob's entries end with the default SMS app, which opens smsto to his number, +1666.
        assertEquals(List.of("WhatsUp", "com.android.dialer", "SMS"), titles(apps, R.id.txt_title));
        apps.getChildAt(2).performClick();
        assertEquals("smsto:+1666", shadowOf(contacts).getNextStartedActivity().getData().toString());

        contacts.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back closes the open app list first and restores the full user list.
        assertEquals(View.GONE, apps.getVisibility());
        assertEquals(List.of("Ann", "Bob"), titles(users, R.id.txt_title1));
        users.getChildAt(0).performClick();
        // Ann's own SMS conversation and the default SMS app's entry
        List<String> annApps = titles(apps, R.id.txt_title);
        assertEquals(List.of("SMS", "com.android.dialer", "SMS"), annApps);
        // Both SMS entries, Ann's own one and the default app's, open smsto to +1555.
        for (int i : new int[]{0, 2}) {
            apps.getChildAt(i).performClick();
            assertEquals("smsto:+1555", shadowOf(contacts).getNextStartedActivity().getData().toString());
        }
        contacts.onBackPressed();
        // The first back only closed the app list. The second one finishes the picker.
        assertFalse(contacts.isFinishing());
        contacts.onBackPressed();
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void aDeviceLocalRawContactLeavesTheContactsAccountsListed() {
        // Contact queries now answer with the all-null local raw contact first.
        Robolectric.setupContentProvider(LocalFirstPhonebook.class, "com.android.contacts");
        AppItem ann = new AppItem();
        ann.name = "Ann";
        List<String> labels = new ArrayList<>();
        for (AppItem app : new ContactLookup(context).loadContacts(ann, "SELECT * FROM TblUser")) labels.add(app.appLabel);
        // The result still holds the dialer entry despite the leading row with no account type.
        assertEquals(List.of("com.android.dialer"), labels);
    }

    @Test
    public void aContactOnlyOnWhatsAppOpensItOnceFromThePicker() throws Exception {
        // Cy is not in Phonebook, so WhatsApp is Cy's only app.
        capture("com.whatsapp", "Cy", "hi from cy", 1);
        openHome(1);
        Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
        RecyclerView users = contacts.findViewById(R.id.list_users);
        RecyclerView apps = contacts.findViewById(R.id.view_app);
        laidOut(users).getChildAt(0).performClick();
        assertEquals(List.of("WhatsUp"), titles(apps, R.id.txt_title));
        // With a single app, picking Cy launches WhatsApp right away.
        assertEquals("com.whatsapp", shadowOf(contacts).getNextStartedActivity().getComponent().getPackageName());
        // Redrawing the app list must not start WhatsApp a second time.
        apps.getAdapter().notifyDataSetChanged();
        titles(apps, R.id.txt_title);
        assertNull(shadowOf(contacts).getNextStartedActivity());
    }

    @Test
    public void thePickerMergesEachNewDeviceContactOnceOnReopenAndWhileOpen() throws Exception {
        capture("com.android.mms", "Ann", "hello ann", 1);
        openHome(1);
        deviceContact("Dee");
        deviceContact("Eve");
        // The first picker opens with Dee and Eve added. Fay is added before the second one opens,
        // and each name must appear once.
        Robolectric.buildActivity(Contacts.class).setup();
        deviceContact("Fay");
        Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
        RecyclerView users = contacts.findViewById(R.id.list_users);
        assertEquals(List.of("Ann", "Dee", "Eve", "Fay"), titles(users, R.id.txt_title1));

        // Gil arrives while the picker is open: the list takes him in when it is drawn again
        deviceContact("Gil");
        // Gil is added while the picker is open. Picking a user and going back, then drawing and
        // idling the list, must take him in exactly once.
        users.getChildAt(0).performClick();
        contacts.onBackPressed();
        ShadowLooper.idleMainLooper();
        titles(users, R.id.txt_title1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Ann", "Dee", "Eve", "Fay", "Gil"), titles(users, R.id.txt_title1));
    }

    static void deviceContact(String name) {
        // An item with only a name, added to the shared NotificationCache.appList, from which the
        // picker takes its device contacts.
        AppItem contact = new AppItem();
        contact.name = name;
        NotificationCache.appList.add(contact);
    }

    @Test
    public void aRecycledShareRowOfAContactWithoutPhotoDropsThePreviousPhoto() {
        // Every contact photo in this provider is the 1 by 1 PNG, and Zed is not among the PEOPLE.
        Robolectric.setupContentProvider(PhotoPhonebook.class, "com.android.contacts");
        List<NotificationSettings> entries = new ArrayList<>();
        for (String name : new String[]{"Ann", "Zed"}) {
            NotificationSettings entry = new NotificationSettings();
            entry.setText(name);
            entries.add(entry);
        }
        ShareListAdapter adapter = new ShareListAdapter(context, entries);
        View row = adapter.getView(0, null, null);
        ImageView picture = row.findViewById(R.id.imgProfile);
        Drawable annPhoto = picture.getDrawable();
        assertEquals(1, ((BitmapDrawable) annPhoto).getBitmap().getWidth());
        // Reusing Ann's row for Zed must replace her photo, not leave it in the recycled
        // ImageView.
        adapter.getView(1, row, null);
        assertNotSame(annPhoto, picture.getDrawable());
    }

    @Test
    public void theLastPageBeforeTheHistoryStartKeepsTheMessagesInTimeOrder() {
        long first = save("com.android.mms", "Ann", "three days ago", 1, "+1555");
        long second = save("com.android.mms", "Ann", "two days ago", 2, "+1555");
        save("com.android.mms", "Ann", "today", 3, "+1555");
        // The earliest event moves three days back, and that day becomes the history start. The
        // second event moves two days back.
        AppSettings.historyStartDate = moveBack(first, 3);
        moveBack(second, 2);
        EventDatabase database = new EventDatabase(context);
        AppItem ann = database.loadUsers(ContactsFragment.CONVERSATION_USERS_SQL).get(0);
        // The first load of Ann's conversation returns three items.
        ann.events.addAll(database.loadTimelineEvents(ann, "XP", ""));
        assertEquals(3, ann.events.size());

        List<String> earlier = new ArrayList<>();
        for (NotificationItem item : database.loadTimelineEvents(ann, "SU", DateUtil.addDaysToDate(-1, today))) {
            // Items with read set are the list's marker rows and are written down as "more". The
            // expected list has none, only the two messages, oldest first.
            earlier.add(item.read ? "more" : item.summaryText);
        }
        assertEquals(List.of("three days ago", "two days ago"), earlier);
    }

    static List<String> titles(RecyclerView list, int id) {
        // Lays the list out first so that its children exist. Each visible child then gives the
        // text of its view with the given id.
        laidOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return titles;
    }
}
