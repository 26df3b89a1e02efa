package com.intellij.database.data.types.domain;

import org.jetbrains.annotations.NotNull;

/** A kind of predicate a column can be searched with, by name. */
public class Operation {
  private final String myName;

  public Operation(@NotNull String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
