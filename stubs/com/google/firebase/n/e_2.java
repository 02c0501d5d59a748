// Stand-in for Firebase platform info: the process-wide registry of library versions. Written from
// the first-commit files' callers; only the members they call.
package com.google.firebase.n;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class e_2 {
    private static final e_2 instance = new e_2();
    private final Set<g> versions = new HashSet<>();

    public static e_2 a() {
        return instance;
    }

    /** A copy of the registered versions. */
    public synchronized Set<g> b() {
        return Collections.unmodifiableSet(new HashSet<>(versions));
    }
}
