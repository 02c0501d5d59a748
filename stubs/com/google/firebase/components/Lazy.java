// Stand-in for Firebase components: a provider that computes its value once. Written from the
// first-commit files' callers; only the members they call.
package com.google.firebase.components;

import com.google.firebase.m.b;

public class Lazy<T> implements b<T> {
    private b<T> provider;
    private T value;

    public Lazy(b<T> provider) {
        this.provider = provider;
    }

    @Override
    public synchronized T get() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
