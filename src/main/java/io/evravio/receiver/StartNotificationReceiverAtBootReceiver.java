package io.evravio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.evravio.alarm.SampleAlarmReceiver;

/**
 * Alarms do not survive a reboot: after BOOT_COMPLETED the daily alarm is set again.
 */
public class StartNotificationReceiverAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new SampleAlarmReceiver().scheduleDailyAlarm(context);
        }
    }
}
