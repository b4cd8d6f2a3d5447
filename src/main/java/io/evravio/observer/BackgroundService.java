package io.evravio.observer;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.timeline.AppSettings;
import app.timeline.EventDatabase;
import app.timeline.NotificationItem;
import app.timeline.NotificationParser;
import app.timeline.NotificationProcessor;
import de.greenrobot.event.EventBus;

/**
 * The app's notification listener: each posted notification it captures is parsed, checked and
 * stored, and a stored event is posted on the bus for the open timeline.
 */
public class BackgroundService extends NotificationListenerService {

    /**
     * True while a posted notification is being parsed and stored; the timeline does not reload
     * from the database meanwhile.
     */
    public static boolean syncing = false;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NotificationItem item = null;
        syncing = true;
        try {
            // The settings are read once. With SHOW_ALL_EVENTS OFF only the apps shown in the
            // timeline are captured; this app's own notification is stored by LocalNotifier.
            if (AppSettings.appClasses.size() <= 0) {
                new EventDatabase(this).loadConfig();
            }
            if (!sbn.getPackageName().equals(getPackageName())
                    && (AppSettings.showAllEvents.equals("ON") || AppSettings.appClasses.contains(sbn.getPackageName()))) {
                NotificationProcessor.eventCount++;
                // It runs the sender, name and image helpers on the parsed item before its checks
                // and the save; false reads the text as one message (nothing marks an app as
                // multi-view).
                item = NotificationParser.buildNotificationInfo(sbn, this, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            syncing = false;
        }
        // saveEvent resets the count when it stores the event.
        if (item != null && NotificationProcessor.eventCount == 0) {
            EventBus.getDefault().post(item);
        }
    }
}
