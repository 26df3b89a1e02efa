package com.intellij.database.util;

import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;

import org.jetbrains.annotations.Nullable;

public final class ObjectPaths {
  private ObjectPaths() {
  }

  /** The path of an object from its topmost namespace down; the root is not part of it. */
  public static @Nullable ObjectPath of(@Nullable DasObject object) {
    if (object == null || object.getKind() == ObjectKind.ROOT) return null;
    return new ObjectPath(object.getKind(), object.getName(), of(object.getDasParent()));
  }

  public static @Nullable SearchPath searchPathOf(@Nullable DasNamespace namespace) {
    ObjectPath path = of(namespace);
    return path == null ? null : SearchPath.of(path);
  }
}
