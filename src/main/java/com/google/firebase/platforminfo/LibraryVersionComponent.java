/*
 * Builds container components that put one LibraryVersion into the container's set of versions.
 * The name and version are either fixed at once, or the version is read from the Context at build
 * time through a VersionExtractor.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {
  /**
   * Name and version are fixed when the component is made, with no dependencies.
   */
  public static Component<?> create(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * The version string is computed from the container's Context each time the component is built,
   * not when it is registered.
   */
  public static Component<?> fromContext(String libraryName, VersionExtractor<Context> version) {
    // Contributes to the same LibraryVersion set as create(), but needs a Context.
    Component.Builder<LibraryVersion> builder =
        Component.intoSetBuilder(LibraryVersion.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(
        container ->
            (LibraryVersion.create(
                libraryName, version.extract(container.get(Context.class)))));
    return builder.build();
  }

  /** Extracts a string value from the given object. */
  public interface VersionExtractor<T> {
    /**
     * Returns the version string that fromContext stores with the library name.
     */
    String extract(T value);
  }
}
