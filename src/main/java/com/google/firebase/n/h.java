package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h {
  public static Component<?> a(String libraryName, String version) {
    return Component.intoSet(g.a(libraryName, version), g.class);
  }

  /**
   * The version string is computed from the container's Context each time the component is built,
   * not when it is registered.
   */
  public static Component<?> b(String libraryName, a<Context> version) {
    Component.Builder<g> builder =
        Component.intoSetBuilder(g.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(
        container ->
            (g.a(
                libraryName, version.a(container.get(Context.class)))));
    return builder.build();
  }

  /** Extracts a string value from the given object. */
  public interface a<T> {
    String a(T value);
  }
}
