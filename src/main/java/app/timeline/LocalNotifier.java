/*
 * Posts the app's welcome notification and keeps the timeline in step with it.
 * sendWelcomeNotification fills the message, video link and a JSON payload into instance fields;
 * if the event database has no events of its own it stores a notification record, posts it on the
 * EventBus and shows a system notification carrying the new row id, otherwise it writes the
 * payload into the existing event headline and asks the timeline to reload. showNotification reads
 * youtubeLink from those fields, so it depends on them being set first.
 */
package app.timeline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import io.evravio.MainActivity;
import io.evravio.activity.YouTubeActivity;
import io.evravio.fragments.TimeLine;
import io.evravio.voice.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalNotifier {
    private Context context;
    private String message;
    private String link = "";
    private String youtubeLink = "";

    public LocalNotifier(Context context) {
        this.context = context;
    }

    /**
     * Builds the stored record from the payload and the current time; the id returned by saveEvent
     * is what the notification later carries as ROW_ID.
     */
    private long createNotificationRecord(String customData, Context context) {
        NotificationItem item = new NotificationItem();
        item.contentTitle = this.context.getResources().getString(R.string.app_title);
        try {
            // Casting the app icon to BitmapDrawable throws for other drawable types; the
            // exception is printed and largeIcon stays unset.
            item.largeIcon = ((BitmapDrawable) context.getPackageManager().getApplicationIcon(context.getPackageName())).getBitmap();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        item.summaryText = customData;
        SimpleDateFormat sdf = new SimpleDateFormat(
                DateFormats.getDateTimeFormat());
        item.contentText = sdf.format(new Date()).toString();
        item.sender = sdf.format(new Date()).toString();
        item.read = false;
        item.action = null;
        item.frameworkAction = null;
        item.name = this.context.getPackageName();
        item.sortKey = "";
        item.group = "text";
        item.group = "notification";
        item.category = item.contentTitle;

        // Getting Weekday name and day of month
        Calendar c = Calendar.getInstance();
        CharSequence month = DateFormat.format("MMMM", new Date());
        String[] weekDays = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
        int day = c.get(Calendar.DAY_OF_WEEK);
        int dateNumber = c.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one; a Wednesday
        // the 5th gives "WED,5".
        String weekDay = weekDays[day - 1];
        item.address = weekDay + "," + dateNumber;

        // company holds the full month name in the default locale, and ticker holds today's date
        // as yyyy-MM-dd.
        item.company = (String) month;
        item.ticker = new SimpleDateFormat(
                DateFormats.getDateFormat()).format(new Date()).toString();

        EventDatabase database = new EventDatabase(this.context);
        long rowId = database.saveEvent(item);
        de.greenrobot.event.EventBus.getDefault().post(item);

        return rowId;
    }

    private void showNotification(String message, long rowId) {
        // Vibration starts at once, runs 100 ms, pauses 200 ms, then runs 300 ms; the light below
        // blinks green 300 ms on, 1000 ms off.
        long[] pattern = {0, 100, 200, 300};
        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent;
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty link opens the main screen; otherwise the video activity receives the link's
        // last path segment as video_id.
        if (youtubeLink.equals("")) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent = new Intent(context, YouTubeActivity.class);
            intent.putExtra("video_id", Uri.parse(youtubeLink).getLastPathSegment());
            intent.putExtra("FromApp", false);
        }

        intent.putExtra("ROW_ID", rowId);
        // NEW_TASK is needed to start an activity from a non-activity context, and together with
        // CLEAR_TASK any existing task is cleared before the activity starts.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(R.mipmap.ic_launcher_notification)

                .setContentTitle(
                        context.getResources().getString(R.string.app_title))
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(message))
                .setContentText(message).setAutoCancel(true)
                .setSound(defaultSoundUri).setLights(Color.GREEN, 300, 1000)
                .setVibrate(pattern);

        notificationBuilder.setColor(context.getResources().getColor(
                R.color.colorPrimary));

        notificationBuilder.setContentIntent(pendingIntent);

        // The fixed id 1 makes each new notification replace the one already shown.
        mNotifyMgr.notify(1, notificationBuilder.build());
    }


    public void sendWelcomeNotification() {
        try {
            message = "Welcome to OneApp. Learn more...";
            youtubeLink = "https://youtu.be/yAjsxMD1GGM";
            link = "{\"message\": \"" + message + "\", \"link\": \"" + youtubeLink + "\", \"action\": \"navigate\"," +
                    "\"longitude\": \"\", \"latitude\": \"\", \"imageUrl\": \"\",\"video_id\": \"yAjsxMD1GGM\",\"provider\": \"youtube\"}";
            Log.e("LocalPushNotification", link);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        long rowId = 0;
        EventDatabase eventDatabase = new EventDatabase(context);
       // With no own events a record and a visible notification are created; otherwise only the
       // stored headline is updated and no notification is shown.
       if(!eventDatabase.hasOwnEvents()){
            rowId = createNotificationRecord(link, context);
            showNotification(message, rowId);
        }else{
           int headlineUpdated = eventDatabase.updateEventHeadline(link);
           Log.e("Updated"," "+headlineUpdated);
           // Sets the timeline's static flag and sends the local REFRESH_TIMELINE_FRAGMENT
           // broadcast to receivers in this process.
           TimeLine.clearListOnResume = true;
           Intent updateTimelineIntent = new Intent("REFRESH_TIMELINE_FRAGMENT");
           android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(updateTimelineIntent);
       }
    }
}
