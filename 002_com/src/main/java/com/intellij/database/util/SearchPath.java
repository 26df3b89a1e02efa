package com.intellij.database.util;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The namespaces that unqualified names are looked up in, in order. */
public record SearchPath(@NotNull List<ObjectPath> elements) {
  /** The path of the given elements; null ones (no namespace) are left out. */
  public static @NotNull SearchPath of(@Nullable ObjectPath... paths) {
    return new SearchPath(java.util.Arrays.stream(paths).filter(java.util.Objects::nonNull).toList());
  }
}
