/*
 * Creates notification channels on demand through the context held by App, using each id as both
 * the channel id and its visible name, at low importance.
 */
package com.obvizo.v2.core.notifications.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obvizo.v2.App;

public class NotificationUtils {

    /**
     * Creates each named channel that does not exist yet; channels exist from API 26 on.
     */
    public static void checkNotificationChannels(String... channelIds) {
        // Below Android 8.0 the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String channelId : channelIds) {
            // Channels that already exist are not created again.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
            }
        }
    }
}
