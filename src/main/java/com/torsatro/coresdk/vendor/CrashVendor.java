package com.torsatro.coresdk.vendor;

import android.app.Activity;
import android.content.SharedPreferences;

import com.torsatro.coresdk.utils.MainLogUtil;
import com.torsatro.gamehost.ExitInfo;

/**
 * Reports why the previous process ended. Each start looks up the pid and start time stored by
 * the last one, logs what ExitInfo knows of its end, and stores its own for the next start.
 */
public class CrashVendor {
    private static final String PREFS = "CrashVendor";
    private static final String KEY_PID = "lastPid";
    private static final String KEY_SEEN = "lastSeen";

    public static void Init(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        String report = ExitInfo.describe(activity,
                preferences.getInt(KEY_PID, 0), preferences.getLong(KEY_SEEN, 0));
        if (!report.isEmpty()) {
            MainLogUtil.Debug("Last exit: " + report);
        }

        preferences.edit()
                .putInt(KEY_PID, ExitInfo.myPid())
                .putLong(KEY_SEEN, System.currentTimeMillis())
                .apply();
    }
}
