package com.norsato.chezhang.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules a service to be started repeatedly through {@link AlarmManager}.
 */
public final class AlarmScheduler {
    /**
     * Schedule the service to be started every 5 minutes.
     * @param context Context of Application 
     * @param serviceClass class of the service to start
     * @param action action of the intent that starts the service
     * @see android.os.SystemClock#elapsedRealtime()
     * @see android.app.AlarmManager#setRepeating(int, long, long, PendingIntent)
     */
    public static void startRepeatingService(final Context context, 
            final Class serviceClass,  final String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pushIntent = new Intent(context, serviceClass);
        pushIntent.setAction(action);
        // Request code 0 and an intent with the same component and action make this the same
        // PendingIntent that cancelService builds. FLAG_UPDATE_CURRENT reuses it rather than
        // creating a second one.
        PendingIntent pushPendingIntent = PendingIntent.getService(
                context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first start is immediate, then every 300000 ms = 5 minutes. ELAPSED_REALTIME does
        // not wake the device, so an alarm due during sleep fires on the next wake.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 
                SystemClock.elapsedRealtime(),
                300000L, 
                pushPendingIntent);
    }
   
    /**
     * Cancel repeating schedule.
     * @param context Context of Application 
     * @param serviceClass class of the scheduled service
     * @param action action of the intent that starts the service
     * @see android.app.AlarmManager#cancel(PendingIntent)
     */
    public static void cancelService(final Context context, 
            final Class serviceClass,  final String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent pushIntent = new Intent(context, serviceClass);
        pushIntent.setAction(action);

        // The class and action must match those used when scheduling, with request code 0.
        // Otherwise cancel matches no alarm.
        PendingIntent pushPendingIntent = PendingIntent.getService(
                context, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pushPendingIntent);
    }
}
