package io.evravio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import io.evravio.receiver.StartNotificationReceiverAtBootReceiver;

import java.util.Calendar;

/**
 * When the alarm fires, this wakeful receiver receives the broadcast Intent
 * and then starts {@code SampleSchedulingService} to do some work.
 */
public class SampleAlarmReceiver extends WakefulBroadcastReceiver {
    // The app's AlarmManager, which provides access to the system alarm services.
    private AlarmManager alarmManager;
    // The pending intent that is triggered when the alarm fires.
    private PendingIntent alarmIntent;

    /**
     * Starting work through startWakefulService means the service must release the wake lock when
     * it finishes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new intent is created to deliver to the service.
        Intent service = new Intent(context, SampleSchedulingService.class);

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, service);
    }

    /**
     * Sets a repeating alarm that runs once a day at approximately midnight. When the
     * alarm fires, the app broadcasts an Intent to this receiver.
     * @param context
     */
    public void scheduleDailyAlarm(Context context) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // This explicit intent targets this receiver, so the alarm's broadcast reaches onReceive
        // and no other component.
        Intent intent = new Intent(context, SampleAlarmReceiver.class);
        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_DAY.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Only hour and minute are reset, and the date moves to tomorrow, so the first alarm comes
        // at the next midnight. Seconds and milliseconds keep their current values.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(System.currentTimeMillis());
        start.set(Calendar.HOUR_OF_DAY, 0);// attendre 00 H
        start.set(Calendar.MINUTE, 0);
        start.add(Calendar.DAY_OF_MONTH, 1);

        // Inexact repeating lets the system batch this alarm with others, so delivery can drift
        // from the start time. RTC_WAKEUP follows wall-clock time and wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);

        // Enable {@code StartNotificationReceiverAtBootReceiver} so that it runs when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, StartNotificationReceiverAtBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes. The
        // enabled state persists, so repeat calls leave it enabled.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
