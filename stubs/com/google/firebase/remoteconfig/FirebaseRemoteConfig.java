// Stand-in for Firebase Remote Config. Written from this project's callers; only the members they
// call. There is no server: fetch and activate change nothing, so the getters serve the defaults.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();

    /** The instance. */
    public static FirebaseRemoteConfig getInstance() {
        // This works without FirebaseApp; the real getInstance throws when no default app was
        // initialized.
        return instance;
    }

    /** Set the defaults. p and a stand for setDefaults or setDefaultsAsync, and for activate or
     *  activateFetched; the callers do not show which, so they keep their names. */
    public synchronized void p(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(values);
    }

    /** Fetch: nothing to fetch. */
    public void fetch() {
    }

    /** Activate: nothing was fetched. */
    public void a() {
    }

    public synchronized String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public synchronized long getLong(String key) {
        Object value = defaults.get(key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return value == null ? 0 : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized boolean getBoolean(String key) {
        Object value = defaults.get(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        String text = String.valueOf(value).trim();
        // Only "true" and "1" count as true here; Remote Config also takes t, yes, y and on.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
