// Stand-in for Firebase components: a dependency of a component (Dependency). Written from the
// first-commit files' callers; only the members they call.
package com.google.firebase.components;

public final class t {
    final Class<?> type;
    final boolean set;

    private t(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A required dependency on one instance. */
    public static t h(Class<?> type) {
        return new t(type, false);
    }

    /** A dependency on the set of all instances. */
    public static t i(Class<?> type) {
        return new t(type, true);
    }
}
