/*
 * Robolectric tests of work done outside the screens: the daily alarm with its boot rescheduling,
 * and a calendar change refreshing the timeline. The first test schedules the alarm and fires its
 * PendingIntent. It runs the started service by hand, checks the stored event and the
 * notification, then cancels the alarm and sends BOOT_COMPLETED to see a daily alarm again. The
 * second test uses GrowingCalendar, whose static added flag adds a third event. It delivers
 * PROVIDER_CHANGED to the manifest's receiver by hand and checks that home reloads when it returns
 * to the front.
 */
package io.evravio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.timeline.EventDatabase;
import app.timeline.NotificationCache;
import io.evravio.HomeActivity;
import io.evravio.TestState;
import io.evravio.fragments.TimeLine;
import io.evravio.fragments.TimelineTabTest;
import io.evravio.voice.R;

@RunWith(RobolectricTestRunner.class)
public class DailyJobTest {

    Application app;
    AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestState.reset(app);
        app.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE).edit()
                .putString("INSTALLATION_TIME", "2000-01-01 00:00:00").apply();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void theDailyAlarmLeavesTheTipEventAndComesBackAfterBoot() throws Exception {
        new SampleAlarmReceiver().scheduleDailyAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("first alarm in " + wait + " ms", wait > 0); // the next midnight, not one past
        // send fires the scheduled PendingIntent, and idling the main looper delivers it so the
        // receiver can start the service.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleSchedulingService.class.getName(), started.getComponent().getClassName());
        // The IntentService is built from the exact intent that was started, and its work is run
        // synchronously.
        Robolectric.buildIntentService(SampleSchedulingService.class, started).create().handleIntent();
        assertTrue(new EventDatabase(app).hasOwnEvents());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification was posted.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Cancelling first means that an alarm present after boot can only have been scheduled by
        // the boot broadcast.
        alarms.cancel(alarm.operation);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // INTERVAL_DAY shows that the alarm set after boot repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    /** The timeline tests' calendar, with a third event once it is added. */
    public static class GrowingCalendar extends TimelineTabTest.Calendars {
        /**
         * Static, so the test can switch it while the provider instance Robolectric created keeps
         * answering. The test sets it to false before setting up the provider.
         */
        static boolean added;

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = (MatrixCursor) super.query(uri, projection, s, a, o);
            if (added) {
                // The extra event starts 5 × 3,600,000 = 18,000,000 ms from now.
                long start = System.currentTimeMillis() + 5 * 3600_000L;
                cursor.addRow(new Object[]{"Dinner", "", "" + start, null, 3, null, null, null, "3"});
            }
            return cursor;
        }
    }

    @Test
    public void aCalendarChangeRefreshesTheTimelineWhenHomeStarts() throws Exception {
        GrowingCalendar.added = false;
        Robolectric.setupContentProvider(GrowingCalendar.class, "com.android.calendar");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView list = home.get().findViewById(R.id.list_notification);
        // Waits until background loading has filled pendingList before the header is read.
        TimelineTabTest.await(() -> NotificationCache.pendingList.size() > 0);
        assertEquals("2 Upcoming Events ", TimelineTabTest.text(TimelineTabTest.row(list, 0)));

        GrowingCalendar.added = true;
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar"));
        // Robolectric does not hand a broadcast with data to a manifest receiver: the receiver
        // the manifest names for it gets it here.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(changed, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, changed);
        // The receiver sets isDialogPending, and home clears it when it goes through restart,
        // start and resume.
        assertTrue(HomeActivity.isDialogPending);
        home.pause().stop().restart().start().resume();
        assertFalse(HomeActivity.isDialogPending);
        // Waits both for pendingList and for isLoadingList to turn false, so the reloaded list is
        // read rather than the old one.
        TimelineTabTest.await(() -> NotificationCache.pendingList.size() > 0 && !TimeLine.isLoadingList);
        // The header count goes from 2 to 3 once the added event is loaded.
        assertEquals("3 Upcoming Events ", TimelineTabTest.text(TimelineTabTest.row(list, 0)));
    }
}
