// Stand-in for Firebase components: a provider of a value (Provider), under the minified name the
// first-commit files use. Written from those callers; only the members they call.
package com.google.firebase.m;

public interface b<T> {
    T get();
}
