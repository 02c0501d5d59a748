// Stand-in for Firebase: a provider of a value (com.google.firebase.inject.Provider), the type that
// Lazy implements. Written from the first-commit files' callers; only the members they call.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
