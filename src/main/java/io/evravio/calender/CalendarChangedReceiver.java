/*
 * Handles any broadcast it receives by setting the static HomeActivity.isDialogPending flag to
 * true, without reading the intent.
 */
package io.evravio.calender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.evravio.HomeActivity;

public class CalendarChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HomeActivity.isDialogPending=true;
    }
}
