// Stand-in for Firebase platform info: the process-wide registry of library versions. Written from
// the first-commit files' callers; only the members they call.
package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar instance = new GlobalLibraryVersionRegistrar();
    private final Set<LibraryVersion> versions = new HashSet<>();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return instance;
    }

    /** A copy of the registered versions. */
    public synchronized Set<LibraryVersion> getRegisteredVersions() {
        // This is always empty, since this stub has no way to register a version, unlike Firebase.
        return Collections.unmodifiableSet(new HashSet<>(versions));
    }
}
