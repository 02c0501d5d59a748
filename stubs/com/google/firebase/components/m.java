// Stand-in for Firebase components: a component description (Component), under the minified name
// the first-commit files use. Written from those callers; only the members they call.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class m<T> {
    final Class<T> type;
    final List<t> dependencies;
    final ComponentFactory<T> factory;
    final boolean intoSet;

    private m(Class<T> type, List<t> dependencies, ComponentFactory<T> factory, boolean intoSet) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
        this.intoSet = intoSet;
    }

    /** A builder for a component providing one instance of the type. */
    public static <T> b<T> a(Class<T> type) {
        return new b<>(type, false);
    }

    /** A builder for a contribution to the set of instances of the type. */
    public static <T> b<T> h(Class<T> type) {
        return new b<>(type, true);
    }

    /** A constant contribution to the set of instances of the type. */
    public static <T> m<T> g(T value, Class<T> type) {
        return h(type).e(container -> value).c();
    }

    public static class b<T> {
        private final Class<T> type;
        private final boolean intoSet;
        private final List<t> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        b(Class<T> type, boolean intoSet) {
            this.type = type;
            this.intoSet = intoSet;
        }

        /** Add a dependency. */
        public b<T> b(t dependency) {
            dependencies.add(dependency);
            return this;
        }

        /** Set the factory. */
        public b<T> e(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        /** Build. */
        public m<T> c() {
            return new m<>(type, new ArrayList<>(dependencies), factory, intoSet);
        }
    }
}
