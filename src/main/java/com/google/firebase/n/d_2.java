package com.google.firebase.n;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Firebase component that provides a user-agent string built from the registered library versions.
 */
public class d_2 implements i {
  private final String injectedUserAgent;
  private final e_2 registry;

  d_2(
      Set<g> libraryVersion, e_2 registry) {
    // The injected version set is formatted once here. Registry entries are read again on every
    // call to a(), so later entries still appear.
    this.injectedUserAgent = toUserAgent(libraryVersion);
    this.registry = registry;
  }

  public static Component<i> b() {
    Component.Builder<i> builder = Component.builder(i.class);
    builder.add(Dependency.setOf(g.class));
    builder.factory(
            container ->
                new d_2(
                    container.setOf(g.class), e_2.a()));
    return builder.build();
  }

  /**
   * Entries are joined by single spaces with no trailing space. An empty set gives an empty
   * string.
   */
  private static String toUserAgent(Set<g> versions) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<g> iterator = versions.iterator(); iterator.hasNext(); ) {
      g version = iterator.next();
      builder.append(version.b()).append('/').append(version.c());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  @Override
  public String a() {
    if (registry.b().isEmpty()) {
      return injectedUserAgent;
    }
    return injectedUserAgent + ' ' + toUserAgent(registry.b());
  }
}
