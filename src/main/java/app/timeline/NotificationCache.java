/*
 * Process-wide static stores: string-keyed maps for notification actions, pending intents and
 * bitmaps, and lists of NotificationItem and AppItem. All members are static, so Java
 * serialization of an instance writes none of them, and no locking guards concurrent access.
 */
package app.timeline;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCache implements Serializable
{
    public static HashMap<String, Notification.Action> frameworkActionCache = new HashMap<>();
    public static HashMap<String, NotificationCompat.Action> actionCache = new HashMap<>();
    public static HashMap<String, PendingIntent> pendingIntentCache = new HashMap<>();
    public static HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    public static HashMap<String, Bitmap> iconCache = new HashMap<>();
    /**
     * Plain ArrayLists: every caller shares and mutates the same list instances for as long as the
     * process lives.
     */
    public static ArrayList<NotificationItem> pendingList = new ArrayList<>();
    public static ArrayList<NotificationItem> tempList = new ArrayList<>();

    public static ArrayList<AppItem> eventList = new ArrayList<>();
    public static ArrayList<AppItem> selectedList = new ArrayList<>();
    public static ArrayList<AppItem> ignoredList = new ArrayList<>();
    public static ArrayList<AppItem> appList = new ArrayList<>();
    public static ArrayList<AppItem> labelList = new ArrayList<>();
    public static ArrayList<AppItem> visibleList = new ArrayList<>();
}
