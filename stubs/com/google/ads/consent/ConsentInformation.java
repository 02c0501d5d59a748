// Stand-in for the Google consent library: the stored consent state. Written from this project's
// callers; only the members they call. No server is asked: the status and the "in EEA or unknown"
// flag live in the app's SharedPreferences (the flag defaults to false, outside the EEA).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context context;
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new ConsentInformation(app);
        return instance;
    }

    /**
     * The publisher ids are ignored, and onFailedToUpdateConsentInfo is never called, unlike the
     * library.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    /** Is the request in the EEA or of unknown location. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs.getBoolean("in_eea", false);
    }

    /** Only for tests: place the device in the EEA (or not). */
    public void setInEeaForTest(boolean inEea) {
        prefs.edit().putBoolean("in_eea", inEea).apply();
    }

    /** The ad technology providers, a new list on each call. */
    public List<AdProvider> getAdProviders() {
        List<AdProvider> providers = new ArrayList<>();
        providers.add(new AdProvider("Google", "https://policies.google.com/privacy"));
        providers.add(new AdProvider("Firebase", "https://firebase.google.com/support/privacy"));
        return providers;
    }
}
