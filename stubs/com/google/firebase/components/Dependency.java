// Stand-in for Firebase components: a dependency of a component. Written from the first-commit
// files' callers; only the members they call.
package com.google.firebase.components;

public final class Dependency {
    final Class<?> type;
    final boolean set;

    private Dependency(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A required dependency on one instance. */
    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }

    /** A dependency on the set of all instances. */
    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, true);
    }
}
