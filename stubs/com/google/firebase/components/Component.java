// Stand-in for Firebase components: a component description. Written from the first-commit files'
// callers; only the members they call.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class Component<T> {
    final Class<T> type;
    final List<Dependency> dependencies;
    final ComponentFactory<T> factory;
    final boolean intoSet;

    private Component(Class<T> type, List<Dependency> dependencies, ComponentFactory<T> factory, boolean intoSet) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
        this.intoSet = intoSet;
    }

    /** A builder for a component providing one instance of the type. */
    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type, false);
    }

    /** A builder for a contribution to the set of instances of the type. */
    public static <T> Builder<T> intoSetBuilder(Class<T> type) {
        return new Builder<>(type, true);
    }

    /** A constant contribution to the set of instances of the type. */
    public static <T> Component<T> intoSet(T value, Class<T> type) {
        return intoSetBuilder(type).factory(container -> value).build();
    }

    public static class Builder<T> {
        private final Class<T> type;
        private final boolean intoSet;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;

        Builder(Class<T> type, boolean intoSet) {
            this.type = type;
            this.intoSet = intoSet;
        }

        /** Add a dependency. */
        public Builder<T> add(Dependency dependency) {
            // Any dependency is accepted here; Firebase rejects one on the component's own type.
            dependencies.add(dependency);
            return this;
        }

        /** Set the factory. */
        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        /** Build. */
        public Component<T> build() {
            // Nothing checks that a factory was set; Firebase's build() throws when it is missing.
            return new Component<>(type, new ArrayList<>(dependencies), factory, intoSet);
        }
    }
}
