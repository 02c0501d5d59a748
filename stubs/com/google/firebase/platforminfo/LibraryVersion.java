// Stand-in for Firebase platform info: a library name and version. Written from the first-commit
// files' callers; only the members they call.
package com.google.firebase.platforminfo;

public final class LibraryVersion {
    private final String name;
    private final String version;

    private LibraryVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static LibraryVersion create(String name, String version) {
        return new LibraryVersion(name, version);
    }

    /** Name. */
    public String getLibraryName() {
        return name;
    }

    /** Version. */
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LibraryVersion && ((LibraryVersion) o).name.equals(name) && ((LibraryVersion) o).version.equals(version);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + version.hashCode();
    }
}
