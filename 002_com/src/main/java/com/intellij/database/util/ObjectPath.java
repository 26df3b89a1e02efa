/*
 * Identifies a model object by a chain of kind and name pairs from its topmost namespace down,
 * compared by value so that equal chains match as map keys.
 */
package com.intellij.database.util;

import com.intellij.database.model.ObjectKind;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where an object lies in a model: its kind and name under a parent path. */
public final class ObjectPath {
  public final @NotNull ObjectKind kind;
  public final @NotNull String name;
  public final @Nullable ObjectPath parent;

  public ObjectPath(@NotNull ObjectKind kind, @NotNull String name, @Nullable ObjectPath parent) {
    this.kind = kind;
    this.name = name;
    this.parent = parent;
  }

  public @Nullable ObjectPath findParent(@NotNull ObjectKind kind, boolean strict) {
    // Strict starts at the parent, otherwise at this path; e.g. for schema public under database
    // db1, findParent(SCHEMA, false) returns the path itself, and the strict call returns null.
    for (ObjectPath p = strict ? parent : this; p != null; p = p.parent) {
      if (p.kind == kind) return p;
    }
    return null;
  }

  /** The path as text, e.g. "database:db1/schema:public". */
  public @NotNull String serialize() {
    return toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ObjectPath p && p.kind == kind && p.name.equals(name) && Objects.equals(p.parent, parent);
  }

  @Override
  public int hashCode() {
    // Hashes the kind's name where equals compares the kind itself; equal kinds have equal names,
    // so equal paths hash alike.
    return Objects.hash(kind.getName(), name, parent);
  }

  @Override
  public String toString() {
    return (parent == null ? "" : parent + "/") + kind + ":" + name;
  }
}
