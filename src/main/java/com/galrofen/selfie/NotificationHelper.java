/*
 * Creates the channel on Android O and later on every call, which changes nothing once the channel
 * exists. It then wraps the caller's intent in a PendingIntent and posts a notification that
 * closes when tapped.
 */
package com.galrofen.selfie;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts the app's notifications; tapping one starts the given intent.
 */
public class NotificationHelper {
    static final String CHANNEL_ID = "selfie_reminder";
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void showNotification(String title, String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Selfie A Day", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Changes the caller's intent in place. NEW_TASK lets an activity start from outside any
        // activity, as from AlarmReceiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 for every call, so equal intents share one PendingIntent and the newest
        // extras replace the older ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.camera)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The id comes from the title, so a second notification with the same title replaces the
        // first instead of stacking.
        manager.notify(title.hashCode(), builder.build());
    }
}
