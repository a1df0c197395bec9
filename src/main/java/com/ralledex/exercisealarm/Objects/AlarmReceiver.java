/*
 * Responds to a broadcast by launching HomeActivity with the Scheduler.ALARM extra set to true.
 */
package com.ralledex.exercisealarm.Objects;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ralledex.exercisealarm.HomeActivity;
import com.ralledex.exercisealarm.Scheduler;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, HomeActivity.class);
        i.putExtra(Scheduler.ALARM, true);
        // CLEAR_TOP reuses an existing HomeActivity by finishing the activities above it, and
        // NEW_TASK is required because the receiver's context is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
