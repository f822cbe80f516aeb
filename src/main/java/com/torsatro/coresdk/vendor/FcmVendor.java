package com.torsatro.coresdk.vendor;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.core.app.NotificationManagerCompat;

import com.torsatro.coresdk.utils.MainLogUtil;

/**
 * Prepares the app for push notifications: creates the notification channel that messages are
 * posted to and logs whether the user allows notifications.
 */
public class FcmVendor {
    public static final String CHANNEL_ID = "default";

    public static void Init(Activity activity) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    activity.getApplicationInfo().loadLabel(activity.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        MainLogUtil.Debug("Notifications enabled: "
                + NotificationManagerCompat.from(activity).areNotificationsEnabled());
    }
}
