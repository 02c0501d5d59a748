// Stand-in for Google Mobile Ads (gms ads): an ad request with per-adapter extras. Written from this
// project's callers; only the members they call.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    final Map<Class<?>, Bundle> extras;

    private AdRequest(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            extras.put(adapter, bundle);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(extras));
        }
    }
}
