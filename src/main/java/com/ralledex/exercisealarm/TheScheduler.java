/*
 * Lazily builds one Scheduler with the first caller's context and returns that same instance on
 * every later call.
 */
package com.ralledex.exercisealarm;

import android.content.Context;

public class TheScheduler {

    private static Scheduler scheduler;

    public static Scheduler getScheduler(Context context) {
        if (scheduler == null) {
            scheduler = new Scheduler(context);
        }
        return scheduler;
    }

}
