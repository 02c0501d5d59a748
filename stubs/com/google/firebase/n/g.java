// Stand-in for Firebase platform info: a library name and version (LibraryVersion). Written from the
// first-commit files' callers; only the members they call.
package com.google.firebase.n;

public final class g {
    private final String name;
    private final String version;

    private g(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static g a(String name, String version) {
        return new g(name, version);
    }

    /** Name. */
    public String b() {
        return name;
    }

    /** Version. */
    public String c() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof g && ((g) o).name.equals(name) && ((g) o).version.equals(version);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + version.hashCode();
    }
}
