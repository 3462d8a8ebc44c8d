/*
 * Builds a repeating wake-up alarm whose broadcast comes back to this receiver. The interval is
 * read from Global when setAlarm runs, so a new reminder_millis takes effect only after setAlarm
 * is called again.
 */
package com.galrofen.selfie;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The daily reminder: setAlarm schedules it, and when it fires the receiver posts the reminder
 * notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Schedules the reminder at the time of day of the given epoch milliseconds, from its next
     * occurrence on, repeating every Global.reminder_millis.
     */
    public static void setAlarm(long time, Context context) {
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(time);
        // Starts from today and takes only the hour and minute of the chosen time; its date,
        // seconds and milliseconds are dropped.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, chosen.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, chosen.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: chosen 08:30 and now 09:00 gives 08:30 today, which has passed, so the first
        // alarm is 08:30 tomorrow; a time equal to now also moves a day.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Same request code and an equal intent on every call, so setRepeating replaces any
        // earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), Global.getInstance(context).reminder_millis, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The switch is read when the alarm fires, so turning it off silences reminders while the
        // alarm keeps running.
        if (Global.getInstance(context).pref.getBoolean("reminder_switch", true)) {
            new NotificationHelper(context).showNotification("Selfie time!", "Don't forget to take today's selfie", new Intent(context, MainActivity.class));
        }
    }
}
