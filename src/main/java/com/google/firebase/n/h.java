package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.t;

public class h {
  public static m<?> a(String libraryName, String version) {
    return m.g(g.a(libraryName, version), g.class);
  }

  /**
   * The version string is computed from the container's Context each time the component is built,
   * not when it is registered.
   */
  public static m<?> b(String libraryName, a<Context> version) {
    m.b<g> builder =
        m.h(g.class);
    builder.b(t.h(Context.class));
    builder.e(
        container ->
            (g.a(
                libraryName, version.a(container.get(Context.class)))));
    return builder.c();
  }

  /** Extracts a string value from the given object. */
  public interface a<T> {
    String a(T value);
  }
}
