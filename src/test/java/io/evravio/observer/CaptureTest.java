/*
 * Robolectric tests for notification capture, run through the listener service that the manifest
 * declares. Each test gets a service from start(), which resets state and sets INSTALLATION_TIME
 * one hour back. Notifications built by notification() go straight to onNotificationPosted.
 * Results are checked in the SQLite tables through count(), in the home screen lists through
 * texts(), in the TextToSpeech shadow, and in the windows HeadService adds. waitFor idles the main
 * looper, so work posted back from background threads is applied before each assertion.
 */
package io.evravio.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.timeline.AppItem;
import app.timeline.ConversationExpandableAdapter;
import app.timeline.EventDatabaseHelper;
import app.timeline.LocalNotifier;
import app.timeline.NotificationCache;
import io.evravio.HomeActivity;
import io.evravio.MainActivity;
import io.evravio.TestState;
import io.evravio.activity.Config;
import io.evravio.activity.YouTubeActivity;
import io.evravio.chathead.HeadService;
import io.evravio.voice.R;

/** The jobs of the capture area, each through the real listener service with INSTALLATION_TIME seeded. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    Context context;
    /**
     * The listener instance created in setUp, used by every test to post notifications.
     */
    BackgroundService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        service = start(context);
    }

    /**
     * A fresh process state, INSTALLATION_TIME an hour ago, and the listener service the manifest names.
     */
    public static BackgroundService start(Context context) throws ClassNotFoundException {
        TestState.reset(context);
        // The format matches the one save in the timeline tests uses, with real seconds here.
        String installed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 3600_000));
        context.getSharedPreferences("ONEAPP", 0).edit().putString("INSTALLATION_TIME", installed).commit();
        String listener = context.getPackageManager()
                .queryIntentServices(new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo.name;
        // asSubclass throws ClassCastException if the declared service is not a BackgroundService.
        return Robolectric.buildService(Class.forName(listener).asSubclass(BackgroundService.class)).create().get();
    }

    public static StatusBarNotification notification(String pkg, CharSequence title, String text, long when) {
        return notification(pkg, title, text, when, null);
    }

    /** A notification as messaging apps post it, with the sender's photo as its large icon. */
    static StatusBarNotification notification(String pkg, CharSequence title, String text, long when, Bitmap photo) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication())
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setWhen(when)
                .setContentTitle(title).setContentText(text).setLargeIcon(photo).build();
        // Every notification has id 1, no tag, uid and pid 0, and a post time equal to its when.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, when);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeps before idling so background threads can post work first, for about 30 s at most.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String texts(View view) {
        // Visibility is not checked, so hidden TextViews still count. A "does not contain" check
        // therefore means the text is absent from the tree, not merely hidden.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    public static int count(String sql, String... args) {
        // Counts rows of an arbitrary query, with ? placeholders filled from args in order.
        Cursor c = new EventDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void messagesOnAFreshHistoryAreStoredAndShownLiveInTheTimelineAndTheConversations() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View timeline = home.findViewById(R.id.list_notification);
        View conversations = home.findViewById(R.id.list_conversations);
        long now = System.currentTimeMillis();
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the photo the same pixels on every run.
        Random noise = new Random(1);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) photo.setPixel(x, y, noise.nextInt());
        service.onNotificationPosted(notification("com.whatsapp", "Bob", "Earlier", now - 5000, photo));
        waitFor(() -> texts(timeline).contains("Earlier") && texts(conversations).contains("Bob"));
        // User rows are keyed by an id. The profile picture is saved under that id in the app's
        // "profile" directory.
        Cursor bob = new EventDatabaseHelper(context).getReadableDatabase().rawQuery("SELECT id FROM TblUser WHERE User_Name='Bob'", null);
        assertTrue(bob.moveToFirst());
        assertTrue(new File(context.getDir("profile", 0), bob.getString(0) + ".png").exists());
        bob.close();

        StatusBarNotification ann = notification("com.Slack", "Ann", "Lunch at noon?", now);
        service.onNotificationPosted(ann);
        service.onNotificationPosted(notification("com.skype.raider", "Cat", "On my way", now + 500));
        // The event is stored at once on this thread, dated today, before any waiting.
        assertEquals(1, count("SELECT * FROM TblEvents e JOIN TblUser u ON u.id=e.User_Id WHERE u.User_Name='Ann'"
                + " AND e.Event_Headline='Lunch at noon?' AND e.Event_App='com.Slack' AND e.Event_Date=?",
                new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date())));
        waitFor(() -> texts(timeline).contains("Lunch at noon?") && texts(timeline).contains("On my way"));
        waitFor(() -> texts(conversations).contains("Ann") && texts(conversations).contains("Cat"));

        // Posting the same notification again adds no row: three events remain.
        service.onNotificationPosted(ann);
        assertEquals(3, count("SELECT * FROM TblEvents"));

        // Ann muted from the home screen: her next message is neither stored nor shown.
        for (AppItem group : NotificationCache.eventList)
            if (group.name.equals("Ann")) ConversationExpandableAdapter.selectedGroups.put("0", group);
        home.findViewById(R.id.btn_mute).performClick();
        service.onNotificationPosted(notification("com.Slack", "Ann", "Are you there?", now + 1000));
        // A notification without text is dropped while SHOW_EMPTY_EVENTS is OFF.
        service.onNotificationPosted(notification("com.whatsapp", "Dan", "", now + 2000));
        // Muting also removes Ann's stored message from the timeline, while Bob's stays.
        waitFor(() -> !texts(timeline).contains("Lunch at noon?") && texts(timeline).contains("Earlier"));
        assertFalse(texts(timeline).contains("Are you there?"));
        // Neither the muted message nor the empty one was stored.
        assertEquals(3, count("SELECT * FROM TblEvents"));
    }

    @Test
    public void messagesAreReadAloudUntilDoNotDisturbWhichAnAlarmTurnsOff() throws Exception {
        // The settings screen is started first so its do-not-disturb switch exists to toggle
        // later.
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        long now = System.currentTimeMillis();
        service.onNotificationPosted(notification("com.facebook.orca", "Ann Lee", "Ann sent a photo.", now));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The default locale is made available before init so speaking is allowed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The message is read as a sentence built from the sender and the kind of content, not as
        // the raw text.
        assertEquals("Ann Lee sent you a photo", shadowOf(tts).getLastSpokenText());

        Switch doNotDisturb = config.findViewById(R.id.tts_switch);
        // Turns do not disturb on, after which messages are not spoken.
        doNotDisturb.performClick();
        service.onNotificationPosted(notification("com.facebook.orca", "Ann Lee", "Are you coming?", now + 1000));
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        // The same TextToSpeech instance is kept, and no new engine is made for the second
        // message.
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Before Android 7 the listener is called on a binder thread.
        Thread binder = new Thread(() -> service.onNotificationPosted(
                notification("com.google.android.deskclock", "Alarm", "Mon 7:30 AM", now + 2000)));
        binder.start();
        // The post finishes on the other thread. Idling the looper then applies the switch and
        // preference change it posted.
        binder.join();
        ShadowLooper.idleMainLooper();
        assertFalse(doNotDisturb.isChecked());
        assertEquals("OFF", context.getSharedPreferences("ONEAPP", 0).getString("do_not_disturb", ""));
    }

    @Test
    public void theChatHeadCountsNewEventsSnapsToAnEdgeOpensTheAppAndIsRemoved() throws Exception {
        // Marks this app's listener as enabled in secure settings.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                context.getPackageName() + "/" + BackgroundService.class.getName());
        long now = System.currentTimeMillis();
        service.onNotificationPosted(notification("com.whatsapp", "Bob", "Earlier", now - 5000));
        Application app = (Application) context;
        // The service start intent from the first post, run by hand, adds no window.
        HeadService off = Robolectric.buildService(HeadService.class, shadowOf(app).getNextStartedService()).create().get();
        assertTrue(windows(off).isEmpty()); // ONE_CLICK_LAUNCH is OFF

        // Turns on the chat head switch, so the next post shows a head.
        Robolectric.buildActivity(Config.class).setup().get().findViewById(R.id.chatHead_switch).performClick();
        service.onNotificationPosted(notification("com.whatsapp", "Ann", "Lunch at noon?", now));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeadService.class.getName(), started.getComponent().getClassName());
        HeadService head = Robolectric.buildService(HeadService.class, started).create().get();
        List<View> views = windows(head);
        // The last two windows are the chat head and the remove target, whose first child is
        // remove_img.
        View chatHead = views.get(views.size() - 2);
        assertEquals(R.id.remove_img, ((ViewGroup) views.get(views.size() - 1)).getChildAt(0).getId());
        // The badge counts the two stored events.
        assertEquals("2", ((TextView) chatHead.findViewById(R.id.badge_txt)).getText().toString());

        Point screen = new Point();
        ((WindowManager) head.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        touch(chatHead, MotionEvent.ACTION_DOWN, 10, 100);
        // A drag ending 40 px from the right edge.
        touch(chatHead, MotionEvent.ACTION_MOVE, screen.x - 40, 150);
        touch(chatHead, MotionEvent.ACTION_UP, screen.x - 40, 150);
        SharedPreferences place = context.getSharedPreferences("LastKnownPos", 0);
        // On release, the head snaps to the right edge, so the saved X is the screen width minus
        // the head width. Y is the window's y.
        assertEquals(screen.x - chatHead.getWidth(), place.getInt("X", -1));
        assertEquals(((WindowManager.LayoutParams) chatHead.getLayoutParams()).y, place.getInt("Y", -1));

        touch(chatHead, MotionEvent.ACTION_DOWN, screen.x - 40, 150);
        // A down and up without moving is a tap, which opens MainActivity.
        touch(chatHead, MotionEvent.ACTION_UP, screen.x - 40, 150);
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        while (shadowOf(app).getNextStoppedService() != null) ; // the restarts by each saved event
        touch(chatHead, MotionEvent.ACTION_DOWN, screen.x - 40, 150);
        // A 300 ms hold before moving starts the drag to the remove target.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        touch(chatHead, MotionEvent.ACTION_MOVE, screen.x / 2, screen.y - 10);
        // Dropping at the bottom center, 10 px above the screen edge, stops HeadService.
        touch(chatHead, MotionEvent.ACTION_UP, screen.x / 2, screen.y - 10);
        assertEquals(HeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theWelcomeTipIsStoredAndNotifiedOnceThenOnlyItsHeadlineIsRefreshed() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View timeline = home.findViewById(R.id.list_notification);
        new LocalNotifier(home).sendWelcomeNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The welcome notification is posted with id 1.
        Notification shown = shadowOf(manager).getNotification(1);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(YouTubeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("yAjsxMD1GGM", tap.getStringExtra("video_id"));
        // ROW_ID in the tap intent is the id of the stored welcome event.
        String own = context.getPackageName(), row = String.valueOf(tap.getLongExtra("ROW_ID", 0));
        assertEquals(1, count("SELECT * FROM TblEvents WHERE Event_App=? AND id=? AND Event_Headline LIKE '%Learn more%'", own, row));
        waitFor(() -> texts(timeline).contains("Welcome to OneApp. Learn more..."));
        // The listener leaves the app's own notification to LocalNotifier.
        service.onNotificationPosted(new StatusBarNotification(own, own, 1, null, 0, 0, shown, Process.myUserHandle(), null, 0));

        // With the notification cleared and the headline overwritten, the second call must notify
        // nothing, restore the headline on the same row and add no event.
        manager.cancelAll();
        new EventDatabaseHelper(context).getWritableDatabase().execSQL("UPDATE TblEvents SET Event_Headline='old'");
        new LocalNotifier(home).sendWelcomeNotification();
        assertEquals(0, shadowOf(manager).size());
        assertEquals(1, count("SELECT * FROM TblEvents WHERE Event_App=? AND id=? AND Event_Headline LIKE '%Learn more%'", own, row));
        assertEquals(1, count("SELECT * FROM TblEvents"));
        // The list is a new view instance showing the restored headline, so the timeline was
        // rebuilt.
        waitFor(() -> home.findViewById(R.id.list_notification) != timeline
                && texts(home.findViewById(R.id.list_notification)).contains("Welcome to OneApp. Learn more..."));
    }

    static List<View> windows(Context service) {
        // The views the context's window manager has added, in order.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static void touch(View view, int action, int x, int y) {
        // A single-pointer event at (x, y) with down and event times 0, recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
