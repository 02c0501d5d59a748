// Stand-in for Firebase heartbeat: storage of the last heartbeat times, in SharedPreferences. Written
// from the first-commit files' callers; only the members they call. A heartbeat is due once a day.
package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

public class HeartBeatInfoStorage {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final SharedPreferences prefs;

    private HeartBeatInfoStorage(Context context) {
        prefs = context.getSharedPreferences("heartbeat_stand_in", Context.MODE_PRIVATE);
    }

    public static HeartBeatInfoStorage getInstance(Context context) {
        // Each call makes a new object over the same preferences file; Firebase keeps one
        // instance.
        return new HeartBeatInfoStorage(context.getApplicationContext());
    }

    /** Is an SDK heartbeat due for the tag; if so it is recorded as sent now. */
    public synchronized boolean shouldSendSdkHeartBeat(String tag, long now) {
        return due(tag, now);
    }

    /** Is the global heartbeat due; if so it is recorded as sent now. */
    public synchronized boolean shouldSendGlobalHeartBeat(long now) {
        return due("global", now);
    }

    private boolean due(String key, long now) {
        if (now - prefs.getLong(key, 0) < DAY)
            return false;
        prefs.edit().putLong(key, now).apply();
        return true;
    }
}
