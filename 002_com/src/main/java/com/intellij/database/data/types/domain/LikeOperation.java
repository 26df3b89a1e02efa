package com.intellij.database.data.types.domain;

import org.jetbrains.annotations.NotNull;

/** A LIKE predicate: where the text stands, whether case matters, and whether non-text columns are searched too. */
public class LikeOperation extends Operation {
  private final LikeOpType myType;
  private final boolean myMatchCase;
  private final boolean myAnyType;

  public LikeOperation(@NotNull LikeOpType type, boolean matchCase, boolean anyType) {
    super("LIKE");
    myType = type;
    myMatchCase = matchCase;
    myAnyType = anyType;
  }

  public @NotNull LikeOpType getType() {
    return myType;
  }

  public boolean isMatchCase() {
    return myMatchCase;
  }

  public boolean isAnyType() {
    return myAnyType;
  }
}
