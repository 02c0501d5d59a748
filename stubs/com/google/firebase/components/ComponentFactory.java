// Stand-in for Firebase components: builds a component's instance. The first-commit files use it
// only as the target of lambdas.
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
