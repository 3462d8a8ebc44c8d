/*
 * Restores the reminder alarm after the device boots. On BOOT_COMPLETED, it makes sure Global has
 * a preference handle, reads the timeofday value and passes it to AlarmReceiver.setAlarm.
 * Exceptions inside the check are logged and swallowed.
 */
package com.galrofen.selfie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AlarmService", intent.getAction().toString());
        try {
            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                Log.i("AlarmService", "In boot receiver");

                if (Global.getInstance(context).pref == null) {
                    Global.getInstance(context).pref = PreferenceManager.getDefaultSharedPreferences(context);
                }

                // The fixed number is the fallback when no timeofday preference is stored.
                AlarmReceiver.setAlarm(Global.getInstance(context).pref.getLong("timeofday", Long.parseLong("1476295200000")),context);
            }
        } catch (Exception e) {
            Log.i("AlarmService", "something wrong in the boot reciever: " + e.getMessage());

        }
    }
}
