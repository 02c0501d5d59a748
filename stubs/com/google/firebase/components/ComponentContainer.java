// Stand-in for Firebase components: what a component factory resolves its dependencies from. The
// first-commit files use it only through lambdas; only the members they call.
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {
    <T> T get(Class<T> type);

    /** All instances of a set dependency. */
    <T> Set<T> setOf(Class<T> type);
}
