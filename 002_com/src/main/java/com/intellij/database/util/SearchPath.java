package com.intellij.database.util;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The namespaces that unqualified names are looked up in, in order. */
public record SearchPath(@NotNull List<ObjectPath> elements) {
  public static @NotNull SearchPath of(@NotNull ObjectPath... paths) {
    return new SearchPath(List.of(paths));
  }
}
