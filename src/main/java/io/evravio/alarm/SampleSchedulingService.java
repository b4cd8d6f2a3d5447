package io.evravio.alarm;

import android.app.IntentService;
import android.content.Intent;

import app.timeline.LocalNotifier;

/**
 * The daily job: leaves the app's own tip event in the history (or refreshes its headline),
 * then releases the wake lock that SampleAlarmReceiver took.
 */
public class SampleSchedulingService extends IntentService {

    public SampleSchedulingService() {
        super("SampleSchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            new LocalNotifier(this).sendWelcomeNotification();
        } finally {
            SampleAlarmReceiver.completeWakefulIntent(intent);
        }
    }
}
