/*
 * Publishes a user-agent string of "name/version" entries. The constructor formats the injected
 * LibraryVersion set once. getUserAgent appends the registry's entries fresh on every call.
 * component() wires the injected set from the container and the global registrar singleton into
 * the constructor.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Firebase component that provides a user-agent string built from the registered library versions.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  /**
   * Fixed for the life of the object; only the registry part changes between calls.
   */
  private final String injectedUserAgent;
  private final GlobalLibraryVersionRegistrar registry;

  DefaultUserAgentPublisher(
      Set<LibraryVersion> libraryVersion, GlobalLibraryVersionRegistrar registry) {
    // The injected version set is formatted once here. Registry entries are read again on every
    // call to getUserAgent(), so later entries still appear.
    this.injectedUserAgent = toUserAgent(libraryVersion);
    this.registry = registry;
  }

  /**
   * The injected set is a set dependency, so it holds every LibraryVersion registered into the
   * container.
   */
  public static Component<UserAgentPublisher> component() {
    Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(
            container ->
                new DefaultUserAgentPublisher(
                    container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
    return builder.build();
  }

  /**
   * Entries are joined by single spaces with no trailing space. An empty set gives an empty
   * string.
   */
  private static String toUserAgent(Set<LibraryVersion> versions) {
    StringBuilder builder = new StringBuilder();
    // The iterator is used directly so that hasNext() can tell whether a separator is due.
    for (Iterator<LibraryVersion> iterator = versions.iterator(); iterator.hasNext(); ) {
      LibraryVersion version = iterator.next();
      // Example: entries a/1 and b/2 give "a/1 b/2".
      builder.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  @Override
  public String getUserAgent() {
    // An empty registry returns the injected string alone, with no trailing space.
    if (registry.getRegisteredVersions().isEmpty()) {
      return injectedUserAgent;
    }
    return injectedUserAgent + ' ' + toUserAgent(registry.getRegisteredVersions());
  }
}
